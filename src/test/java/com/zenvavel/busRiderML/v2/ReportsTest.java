package com.zenvavel.busRiderML.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import standin.StandInServer;

/** The stop and alert reports under a unit's detail, and the session check that logs out. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends ScreenTest {
	UnitDetail detail;
	SQLiteDatabase database;

	/**
	 * Read when JUnit builds the instance for a test, which is before openDetail changes the zone.
	 */
	TimeZone zoneBefore = TimeZone.getDefault();

	/**
	 * getTodayZero() is midnight UTC of the local date. The reports ask from it, so each test runs
	 * in a zone where it lies six hours or more in the past (per test, as Robolectric puts its own
	 * default zone back after each one).
	 */
	@Before
	public void openDetail() throws Exception {
		// Seconds since UTC midnight; below 21600 means before 06:00 UTC. Example: at 02:00 UTC
		// the zone becomes GMT-06:00, where it is still 20:00 of the day before, so the local
		// date's UTC midnight lies 26 h back instead of 2 h.
		boolean earlyInUtcDay = System.currentTimeMillis() / 1000 % 86400 < 6 * 3600;
		TimeZone.setDefault(TimeZone.getTimeZone(earlyInUtcDay ? "GMT-06:00" : "UTC"));
		AllUnitsMapActivity map = open(AllUnitsMapActivity.class, StandIn.loginAndSync());
		map.switchToList(null);
		UnitListActivity list = openList(shadowOf(map).getNextStartedActivity());
		shadowOf((ListView) list.findViewById(R.id.vehicleListView)).performItemClick(0);
		detail = open(UnitDetail.class, shadowOf(list).getNextStartedActivity());
		database = MountainLineDBOpenHelper.getInstance(detail).getReadableDatabase();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zoneBefore);
	}

	@Test
	public void todayZeroIsTheLocalDateInUtcSeconds() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-06:00"));
		long localDay = LocalDate.now(ZoneOffset.ofHours(-6)).toEpochDay();
		// The local day number in UTC−6 times 86400 is that day's UTC midnight in Unix seconds;
		// the app's value is expected to be that less 946684800.
		assertEquals(localDay * 86400 - 946684800L, ZENVAVELTime.getTodayZero());
	}

	int count(String sql) {
		Cursor cursor = database.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	@Test
	public void stopReportListsTodaysHaltsWithAddresses() {
		detail.showStopReport(null);
		ActivityController<StopReportActivity> controller = controller(StopReportActivity.class, shadowOf(detail).getNextStartedActivity());
		ListView rows = controller.get().findViewById(R.id.stopReportView);
		StandIn.waitFor("halts", () -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2);
		for (Track halt : Track.stopReportTracks) {
			assertTrue(halt.stopDuration >= 60);
		}
		View row = rows.getAdapter().getView(0, null, rows);
		// Every halt lasts at least 60 s, and the first shows as 0:01, that is one minute in
		// hours:minutes.
		assertTrue(((TextView) row.findViewById(R.id.stopReportDetails)).getText().toString().endsWith("  Duration: 0:01"));
		// Addresses are filled in after the rows appear and written to the tracks table, so the
		// row text is checked only once two are stored.
		StandIn.waitFor("stored addresses", () -> count("SELECT COUNT(*) FROM tracks WHERE address LIKE '%Missoula, MT%'") >= 2);
		StandIn.waitFor("the first row's address", () -> ((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.stopReportAddress)).getText().toString().endsWith("Missoula, MT 59802"));

		// The pause and resume reloads the report; the wait needs at least as many fixes as
		// before, and equal counts of distinct gid and of rows show that the reload added no
		// duplicates.
		int fixes = count("SELECT COUNT(*) FROM tracks");
		controller.pause().resume();
		StandIn.waitFor("fixes again", () -> count("SELECT COUNT(*) FROM tracks") >= fixes);
		assertEquals(count("SELECT COUNT(DISTINCT gid) FROM tracks"), count("SELECT COUNT(*) FROM tracks"));
	}

	@Test
	public void stopAddressKeepsItsAccents() throws Exception {
		// Restarts the server on a copy where each Missoula reads Missoula Café, to check that the
		// non-ASCII character reaches the stored address intact.
		StandIn.startReplacing("Missoula", "Missoula Café");
		detail.showStopReport(null);
		open(StopReportActivity.class, shadowOf(detail).getNextStartedActivity());
		StandIn.waitFor("an accented address", () -> count("SELECT COUNT(*) FROM tracks WHERE address LIKE '%Missoula Café, MT%'") >= 1);
		StandIn.start();
	}

	@Test
	public void unitWithNoFixesHasNoStops() throws Exception {
		// Drops every data line starting with unit|501| before the report opens.
		StandIn.startWithout("unit|501|");
		detail.showStopReport(null);
		StopReportActivity report = open(StopReportActivity.class, shadowOf(detail).getNextStartedActivity());
		TextView message = report.findViewById(R.id.reportEmptyMessage);
		StandIn.waitFor("the empty message", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("No stops found.", message.getText().toString());
		StandIn.start();
	}

	@Test
	public void alertReportListsNewestFiveOnce() {
		detail.showAlertReport(null);
		ActivityController<AlertReportActivity> controller = controller(AlertReportActivity.class, shadowOf(detail).getNextStartedActivity());
		ListView rows = controller.get().findViewById(R.id.stopReportView);
		StandIn.waitFor("alerts", () -> rows.getAdapter() != null);
		int stored = count("SELECT COUNT(*) FROM alerts");
		assertTrue(stored >= 2);
		// At most five alerts are listed: with 7 stored it shows 5, with 3 it shows 3.
		assertEquals(Math.min(5, stored), rows.getAdapter().getCount());
		// The newest alert is expected last, so rows run from oldest to newest.
		Alert newest = (Alert) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1);
		assertEquals(count("SELECT MAX(timestamp) FROM alerts"), newest.datestamp);
		String row = ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString();
		assertTrue(row, row.matches("(Door\\nRear door opened at a stop|Speed\\nSpeed above 35 mph)\\n\\d+:\\d\\d [AP]M"));

		controller.pause().resume();
		StandIn.waitFor("alerts again", () -> count("SELECT COUNT(*) FROM alerts") >= stored);
		// Distinct timestamp and subject pairs must equal the row count, so the reload stored no
		// alert twice.
		assertEquals(count("SELECT COUNT(DISTINCT timestamp || subject) FROM alerts"), count("SELECT COUNT(*) FROM alerts"));
	}

	@Test
	public void unitWithNoAlertsSaysSo() {
		detail.finish();
		Intent intent = new Intent(detail, AlertReportActivity.class).putExtra(MainActivity.UNITINDEX, 1);
		AlertReportActivity report = open(AlertReportActivity.class, intent);
		TextView message = report.findViewById(R.id.reportEmptyMessage);
		StandIn.waitFor("the empty message", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("No alerts found.", message.getText().toString());
	}

	@Test
	public void sessionTheServerForgotLogsOut() throws Exception {
		detail.showAlertReport(null);
		ActivityController<AlertReportActivity> report = controller(AlertReportActivity.class, shadowOf(detail).getNextStartedActivity());
		StandInServer server = StandIn.start();
		int checks = server.calls("uC");
		report.pause().resume();
		StandIn.waitFor("the session check", () -> server.calls("uC") > checks);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(report.get().isFinishing());

		// Once the server forgets its sessions, the next resume's check fails. That finishes the
		// report and the detail screen under it, and starts MainActivity.
		server.forgetSessions();
		report.pause().resume();
		StandIn.waitFor("logout", () -> report.get().isFinishing());
		assertTrue(detail.isFinishing());
		Intent next = shadowOf(report.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
