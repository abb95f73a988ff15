package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;


/** The unit list and the screens under it: detail, unit map, settings and info. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest extends ScreenTest {
	UnitListActivity list;

	@Before
	public void openList() throws Exception {
		AllUnitsMapActivity map = open(AllUnitsMapActivity.class, StandIn.loginAndSync());
		map.switchToList(null);
		list = openList(shadowOf(map).getNextStartedActivity());
	}

	/**
	 * Asks the adapter for a new view of that position each time, not the one on screen.
	 */
	View row(int row) {
		ListView rows = list.findViewById(R.id.vehicleListView);
		return rows.getAdapter().getView(row, null, rows);
	}

	TextView rowText(int row, int id) {
		return (TextView) row(row).findViewById(id);
	}

	@Test
	public void listShowsEachUnitAndRefreshes() throws Exception {
		ListView rows = list.findViewById(R.id.vehicleListView);
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Bus 501", rowText(0, R.id.listItemVehicleName).getText().toString());
		// Speeds are checked only once every unit has a position time; idling then lets the list
		// redraw.
		StandIn.waitFor("positions", () -> MountainLineApplication.vehicleList.stream().allMatch(unit -> unit.getUpdateTime() > 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rowText(0, R.id.listItemVehicleSpeed).getText().toString().endsWith(" mph"));
		for (int i = 0; i < 3; i++) {
			View row = row(i);
			int speed = MountainLineApplication.vehicleList.get(i).getSpeed();
			ImageView state = (ImageView) row.findViewById(R.id.listItemVehicleState);
			// A unit shows as moving for any speed above 0, and only stopped units show a stop
			// duration.
			int expected = speed > 0 ? R.drawable.list_item_indicator_moving : R.drawable.list_item_indicator_stopped;
			assertEquals(expected, shadowOf(state.getDrawable()).getCreatedFromResId());
			assertEquals(speed > 0, ((TextView) row.findViewById(R.id.listItemVehicleStopDuration)).getText().toString().isEmpty());
		}
		assertEquals(View.GONE, list.findViewById(R.id.unitListEmptyMessage).getVisibility());

		list.switchToMap(null);
		assertEquals(AllUnitsMapActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyListShowsTheMessage() throws Exception {
		// Removes every unit line and clears both the in-memory list and the vehicles table, so
		// the new screen has no stored units to show.
		StandIn.startWithout("unit|");
		MountainLineApplication.vehicleList.clear();
		list.getDataSource().deleteTable("vehicles");
		// Built directly rather than through controller, so the list already open is not paused;
		// adding it to opened still lets close() tear it down.
		ActivityController<UnitListActivity> controller = Robolectric.buildActivity(UnitListActivity.class);
		opened.add(controller);
		UnitListActivity empty = controller.setup().get();
		TextView message = empty.findViewById(R.id.unitListEmptyMessage);
		StandIn.waitFor("the empty message", () -> message.getVisibility() == View.VISIBLE);
		StandIn.start();
	}

	@Test
	public void failedUnitCheckKeepsTheStoredUnits() throws Exception {
		MountainLineApplication app = (MountainLineApplication) list.getApplication();
		int stamp = app.getVehicleListLastUpdateDate();
		StandIn.startFailing();
		list.getDataSource().checkVehiclesForUpdates();
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown runs
		// only after every task queued there before it.
		CountDownLatch checked = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
		assertTrue(checked.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// The server is put back before the asserts, so a failure here still leaves working data
		// for later tests.
		StandIn.start();
		// A failed check leaves the last update stamp and the stored vehicles untouched.
		assertEquals(stamp, app.getVehicleListLastUpdateDate());
		assertFalse(list.getDataSource().isTableEmpty("vehicles"));
	}

	@Test
	public void detailShowsNameAddressAndState() {
		ListView rows = list.findViewById(R.id.vehicleListView);
		shadowOf(rows).performItemClick(2);
		UnitDetail detail = open(UnitDetail.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Bus 601", ((TextView) detail.findViewById(R.id.detailUnitName)).getText().toString());
		TextView address = detail.findViewById(R.id.detailUnitGroupId);
		// The address arrives later, and either ending is accepted.
		StandIn.waitFor("the address", () -> address.getText().toString().endsWith("MT 59801")
				|| address.getText().toString().endsWith("MT 59812"));
		assertTrue(((TextView) detail.findViewById(R.id.detailUnitLastUpdate)).getText().toString().startsWith("Last updated "));
		// Speed 0 picks the stopped background and the "Stopped for" text; any other speed picks
		// the moving background.
		boolean stopped = MountainLineApplication.vehicleList.get(2).getSpeed() == 0;
		int background = stopped ? R.drawable.unit_detail_stopped_background : R.drawable.unit_detail_moving_background;
		assertEquals(background, shadowOf(detail.findViewById(R.id.unitDetailSpeedBG).getBackground()).getCreatedFromResId());
		assertEquals(stopped, ((TextView) detail.findViewById(R.id.detailUnitStopDuration)).getText().toString().startsWith("Stopped for "));
	}

	@Test
	public void unitTappedWhileTheListUpdatesStillUpdates() throws Exception {
		StandInServer server = StandIn.start();
		int before = server.calls("gULoc");
		// A list update is started and a unit is tapped while it runs; the detail screen must then
		// make at least three gULoc requests of its own.
		list.updateVisibleInfo();
		shadowOf((ListView) list.findViewById(R.id.vehicleListView)).performItemClick(1);
		ActivityController<UnitDetail> detail = controller(UnitDetail.class, shadowOf(list).getNextStartedActivity());
		StandIn.waitFor("the detail's own updates", () -> server.calls("gULoc") >= before + 3);

		// Goes back to the list as Android would: the detail pauses, the list restarts, resumes
		// and leaves left, and then the detail is stopped and destroyed. After that the list must
		// make two more gULoc requests.
		ActivityController<?> listScreen = opened.stream().filter(screen -> screen.get() == list).findFirst().get();
		detail.pause();
		left.remove(listScreen.restart().resume());
		detail.stop().destroy();
		int back = server.calls("gULoc");
		StandIn.waitFor("the list's updates", () -> server.calls("gULoc") >= back + 2);
	}

	@Test
	public void unitMapCentresOnTheUnitAndFollows() {
		shadowOf((ListView) list.findViewById(R.id.vehicleListView)).performItemClick(0);
		UnitDetail detail = open(UnitDetail.class, shadowOf(list).getNextStartedActivity());
		detail.showOnMap(null);
		UnitMap unitMap = open(UnitMap.class, shadowOf(detail).getNextStartedActivity());
		MapWebView webView = unitMap.findViewById(R.id.unitMap);
		ShadowWebView shadowWebView = shadowOf(webView);
		// The page HTML loads Leaflet's stylesheet from the app's assets.
		assertTrue(shadowWebView.getLastLoadDataWithBaseURL().data.contains("file:///android_asset/leaflet/leaflet.css"));
		UnitMap.MapJavaScriptInterface page = (UnitMap.MapJavaScriptInterface) shadowWebView.getJavascriptInterface("Android");
		// Called as the page's script would call it; the map is then centred on the first unit's
		// latitude and longitude.
		page.loadMap();
		assertEquals("javascript:getMap(" + MountainLineApplication.vehicleList.get(0).getLatitude() + ", "
				+ MountainLineApplication.vehicleList.get(0).getLongitude() + ")", StandIn.lastScript(webView));
		// A later position reaches the page through updatePushpin, here with a latitude starting
		// 46.8.
		StandIn.waitFor("a new position", () -> StandIn.lastScript(webView).startsWith("javascript:updatePushpin(46.8"));

		ImageButton follow = unitMap.findViewById(R.id.unitMapToggleFollowButton);
		// The first toggle calls toggleFollowVehicle in the page and shows the off icon; the
		// second shows the on icon.
		unitMap.toggleFollow(follow);
		assertEquals("javascript:toggleFollowVehicle()", StandIn.lastScript(webView));
		assertEquals(R.drawable.button_follow_off, shadowOf(follow.getDrawable()).getCreatedFromResId());
		unitMap.toggleFollow(follow);
		assertEquals(R.drawable.button_follow_on, shadowOf(follow.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void speedUnitSettingTakesEffectAtNextStart() throws Exception {
		shadowOf(list).clickMenuItem(R.id.menu_settings);
		SettingsActivity settings = open(SettingsActivity.class, shadowOf(list).getNextStartedActivity());
		@SuppressWarnings("deprecation")
		ListPreference speedUnit = (ListPreference) ((PreferenceActivity) settings).findPreference("speed_unit_list");
		assertNotNull(((PreferenceActivity) settings).findPreference("startup_activity_list"));
		assertEquals("60", ((ListPreference) settings.findPreference("stop_duration_list")).getValue());
		// Value "1" switches speeds to kmh, but only on screens opened after a fresh login, so the
		// list is reopened below.
		speedUnit.setValue("1");

		AllUnitsMapActivity map = open(AllUnitsMapActivity.class, StandIn.loginAndSync());
		map.switchToList(null);
		list = openList(shadowOf(map).getNextStartedActivity());
		assertTrue(rowText(0, R.id.listItemVehicleSpeed).getText().toString().endsWith(" kmh"));
	}

	@Test
	public void infoShowsTheAppAndVersion() {
		// The map is opened straight from the list to reach its settings button, which leads to
		// InfoActivity.
		AllUnitsMapActivity map = open(AllUnitsMapActivity.class, new Intent(list, AllUnitsMapActivity.class));
		map.findViewById(R.id.settings_imagebutton).performClick();
		InfoActivity info = open(InfoActivity.class, shadowOf(map).getNextStartedActivity());
		View content = info.findViewById(android.R.id.content);
		String text = ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString();
		assertTrue(text, text.startsWith(info.getString(R.string.app_name) + " v1.0"));
	}
}
