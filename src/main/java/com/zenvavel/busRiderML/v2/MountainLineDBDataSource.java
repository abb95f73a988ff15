/*
 * Caches transit data from a SOAP service in a local SQLite database and loads it into lists held
 * as static fields on MountainLineApplication (vehicles, groups, routes, stops, schedules). The
 * public entry points either load a table into its list or start an AsyncTask. That task calls the
 * service with the current session id, parses the reply, rewrites the matching table and then
 * reloads it. Loads finish by sending a ready broadcast, or by calling back the UnitListActivity,
 * LiveActivity or ReportActivity stored in this object's fields, so those fields must be set
 * before results arrive. The ...FromBatch writers each run inside one transaction, so an exception
 * thrown in their loop rolls back that whole batch.
 */
package com.zenvavel.busRiderML.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvavel.base.model.BaseApplication;
import com.zenvavel.base.model.Point;
import com.zenvavel.base.model.Route;
import com.zenvavel.base.model.Schedule;
import com.zenvavel.base.model.Stop2;
import com.zenvavel.base.model.Vehicle;
import com.zenvavel.base.util.DBDataSource;
import com.zenvavel.busRiderML.v2.model.RouteMod;
import com.zenvavel.busRiderML.v2.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MountainLineDBDataSource extends DBDataSource {
	private static final String TAG = "MountainLineDataSource";
	/**
	 * Namespace shared by every SOAP request built in this class; each SOAP_ACTION string is this
	 * namespace, a slash and the method name.
	 */
	private static final String NAMESPACE = "atti.cc";

	// Database fields
	private String[] columnHeaders = { "_id", "unit_id", "unit_group_id",
			"unit_is_realtime", "unit_name" };
	private String[] tracksColumnHeaders = { "_id", "unit_id", "timestamp",
			"lon", "lat", "speed", "course" };
	private String[] groupsColumnHeaders = { "_id", "group_id", "name" };
	/**
	 * Created in GetRoutesTask.onPreExecute only when validateContext passes. onProgressUpdate and
	 * onPostExecute then use that same instance, so a second GetRoutesTask started before the
	 * first ends replaces the dialog the first one shows.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Static, so every instance shares it. getAllVehiclesFromFile calls dataReady on it on every
	 * path, so setListActivity must run before that method.
	 */
	public static UnitListActivity listActivity;
	/**
	 * Set by getVehicleLocation and getVehicleAddress. The location and address tasks call refresh
	 * on it, getAllVehiclesFromDb calls dataReady on it when it is non-null, and
	 * GetVehicleAddressTask reads the map key string through it.
	 */
	public LiveActivity dataRequestor;
	/**
	 * Set by getVehicleTracks and getVehicleAlerts. The track and alert tasks read the application
	 * object through it in doInBackground and call refresh on it in onPostExecute.
	 */
	public ReportActivity reportRequestor;

	/**
	 * callingContext supplies the service URL and other string resources and sends every
	 * broadcast. GetStopsTask, GetSchedulesTask, GetGroupsTask, GetVehiclesTask and
	 * CheckVehiclesForChange cast it to Activity, so those tasks need an Activity context here.
	 */
	public MountainLineDBDataSource(Context context) {
		super(context);
		dbHelper = MountainLineDBOpenHelper.getInstance(context);
		callingContext = context;
	}

	/**
	 * Sets the shared database field. updateTrackAddress uses that field without fetching it
	 * again, so it depends on this call or on another method having run first.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	@Override
	public void close() {
		// Delegates to the helper. Every other database method except updateTrackAddress fetches
		// the database again from dbHelper before use.
		dbHelper.close();
	}

	@Override
	public Vehicle createVehicle(int unitId, int unitGroupId, String unitName,
			int isRealtime) {
		ContentValues values = new ContentValues();
		values.put("unit_id", unitId);
		values.put("unit_group_id", unitGroupId);
		values.put("unit_name", unitName);
		values.put("unit_is_realtime", isRealtime);

		long insertId = 0L;
		Vehicle newVehicle = null;
		try {
			database = dbHelper.getWritableDatabase();
			// insert returns -1 on failure. The follow-up query for _id = -1 then matches no row,
			// so the method returns null instead of throwing.
			insertId = database.insert("vehicles", null, values);
			// The row is read back with columnHeaders so cursorToVehicle finds each column at the
			// position it expects.
			Cursor cursor = database.query("vehicles",
					this.columnHeaders, "_id = " + insertId, null, null, null,
					null);
			newVehicle = cursor.moveToFirst() ? cursorToVehicle(cursor) : null;
			cursor.close();
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return newVehicle;
	}

	@Override
	public void createVehiclesFromBatch(String[] units) {

		try {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				ContentValues values = new ContentValues();

				// One ContentValues is reused for every row and cleared after each insert, so no
				// value carries over from one row to the next.
				for (String currentRow : units) {
					// Each row is split by StringUtils.pipePattern into fields read in this order:
					// unit id, name, group id, realtime flag. For example, fields 12, Bus 4, 3, 1
					// store unit_id 12, unit_name Bus 4, unit_group_id 3 and unit_is_realtime 1.
					String[] rowFields = StringUtils.pipePattern.split(currentRow);
					// A short row or a non-numeric field throws an unchecked exception that the
					// SQLException handler does not catch. endTransaction still runs in the
					// finally block and, because setTransactionSuccessful was not reached, rolls
					// back every row of the batch before the exception leaves the method.
					values.put("unit_id", Integer.parseInt(rowFields[0]));
					values.put("unit_group_id", Integer.parseInt(rowFields[2]));
					values.put("unit_name", rowFields[1]);
					values.put("unit_is_realtime", Integer.parseInt(rowFields[3]));
					Log.d(TAG, rowFields[1]);
					database.insert("vehicles", null, values);
					values.clear();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	public int getLastGidForVehicle(int unitId) {
		int lastgId;
		Cursor cursor = null;
		String[] gIdColumnHeaders = { "_id", "unit_id", "gid", "timestamp",
				"speed" };

		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("tracks",
					gIdColumnHeaders, "unit_id = " + unitId, null, null, null,
					"gid ASC");
			// Rows are sorted by gid ascending, so the last row holds the unit's largest gid. With
			// no rows the count check returns 0. GetVehicleTrackTask sends this value as lastgid.
			cursor.moveToLast();
			if (cursor.getCount() > 0)
				lastgId = cursor.getInt(2);
			else
				lastgId = 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return lastgId;
	}

	/**
	 * Scans the unit's tracks in timestamp order. Each gap of at least the configured stop
	 * duration between consecutive kept rows becomes a stop placed at the earlier row. Example
	 * with a configured duration of 300: rows at 1000, 1100 and 1500 yield one stop, at the 1100
	 * row, with stopDuration 400 and datestamp 1100.
	 */
	public Track[] getStops(int unitId, Context context) {
		Cursor cursor = null;
		ArrayList<Track> stops = new ArrayList<Track>();
		String[] gIdColumnHeaders = { "_id", "unit_id", "gid", "lon", "lat",
				"timestamp", "speed", "address" };

		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("tracks",
					gIdColumnHeaders, "unit_id = " + unitId, null, null, null,
					"timestamp ASC");

			cursor.moveToFirst();

			int configuredStopQualifier = MountainLineApplication
					.getConfiguredStopDuration();

			int timeStampVal;
			int stopDuration;
			int lastUnitId = 0;
			int lastGId = 0;
			int lastStopDate = 0;
			int lastLat = 0;
			int lastLon = 0;
			int lastSpeed = 0;
			int startFrom = 0;
			String lastAddress = "";
			Track stopLocation;

			Log.d("getStops", "looking for stops...");

			while (!cursor.isAfterLast()) {
				// ignore all locations with a gId = 0
				if (cursor.getInt(2) == 0) {
					cursor.moveToNext();
					continue;
				}

				timeStampVal = cursor.getInt(5);
				// lastStopDate stays 0 until the first kept row, so the first row can never close
				// a stop. The last row never closes one either, because no later row measures a
				// gap after it.
				if ((timeStampVal - lastStopDate) >= configuredStopQualifier
						&& lastStopDate != 0) {

					stopLocation = new Track();
					stopLocation.unitId = lastUnitId;
					stopLocation.gid = lastGId;
					stopLocation.lat = lastLat;
					stopLocation.lon = lastLon;
					stopLocation.speed = lastSpeed;
					stopDuration = timeStampVal - lastStopDate;
					stopLocation.stopDuration = stopDuration;
					stopLocation.address = lastAddress;
					stopLocation.datestamp = lastStopDate;
					stops.add(stopLocation);
				}

				// The previous-row values are updated for every kept row, whether or not a stop
				// was just emitted. Each gap is therefore measured between neighbours, not from
				// the start of a stop.
				lastUnitId = cursor.getInt(1);
				lastGId = cursor.getInt(2);
				lastStopDate = cursor.getInt(5);
				lastLon = cursor.getInt(3);
				lastLat = cursor.getInt(4);
				lastSpeed = cursor.getInt(6);
				lastAddress = cursor.getString(7);

				cursor.moveToNext();
				startFrom++;

			}

			Log.d("getStops", "done getting stops...");

		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return stops.toArray(new Track[stops.size()]);

	}

	public void createTrack(int unitId, int gId, int timestamp, int lon,
			int lat, int speed, int course) {
		ContentValues values = new ContentValues();
		values.put("unit_id", unitId);
		values.put("gid", gId);
		values.put("timestamp", timestamp);
		values.put("lon", lon);
		values.put("lat", lat);
		values.put("speed", speed);
		values.put("course", course);

		Log.d("adding track", Integer.toString(unitId) + " "
				+ Integer.toString(speed));

		try {
			database = dbHelper.getWritableDatabase();
			// No address is written here. Only updateTrackAddress and createTracksFromBatch, which
			// stores an empty string, write the address column in this class.
			database.insert("tracks", null, values);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Sends the session id as property s, reads the BA_gRtResult string and splits it with
	 * StringUtils.bracketPattern into one Route per row. A reply of exactly "-1" yields an empty
	 * list. Network and parse failures are thrown to the caller; in GetRoutesTask that stops the
	 * remaining tables.
	 */
	private List<Route> getRoutes(Long sessionId) throws IOException, XmlPullParserException {
		String METHOD_NAME = "BA_gRt";
		String SOAP_ACTION = "atti.cc/BA_gRt";

		List<Route> routes = new ArrayList<Route>();
		SoapObject request;
		SoapSerializationEnvelope envelope;
		HttpTransportSE aTransport;
		SoapObject response;
		String responseStr;
		Route route;

		// Build the SOAP Envelope for our request
		request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("s", sessionId);
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		aTransport = new HttpTransportSE(
				callingContext.getString(R.string.url));

		aTransport.call(SOAP_ACTION, envelope);
		response = (SoapObject) envelope.bodyIn;
		responseStr = response.getPropertyAsString("BA_gRtResult");

		if (!responseStr.equals("-1")) {
			// Returned
			String[] routeRows = StringUtils.bracketPattern.split(responseStr);
			for (String routeRow : routeRows) {
				route = new Route(routeRow);
				routes.add(route);
			}
		}

		return routes;
	}

	/**
	 * Same request and parsing as getRoutes, with one Schedule built per row and BA_gRtSchResult
	 * as the reply property.
	 */
	private List<Schedule> getSchedules(Long sessionId) throws IOException,
			XmlPullParserException {
		String METHOD_NAME = "BA_gRtSch";
		String SOAP_ACTION = "atti.cc/BA_gRtSch";

		List<Schedule> schedules = new ArrayList<Schedule>();
		SoapObject request;
		SoapSerializationEnvelope envelope;
		HttpTransportSE aTransport;
		SoapObject response;
		String responseStr;
		Schedule schedule;

		// Build the SOAP Envelope for our request
		request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("s", sessionId);
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		aTransport = new HttpTransportSE(
				callingContext.getString(R.string.url));

		aTransport.call(SOAP_ACTION, envelope);
		response = (SoapObject) envelope.bodyIn;
		responseStr = response.getPropertyAsString("BA_gRtSchResult");

		if (!responseStr.equals("-1")) {
			// Returned
			String[] scheduleRows = StringUtils.bracketPattern.split(responseStr);
			for (String scheduleRow : scheduleRows) {
				schedule = new Schedule(scheduleRow);
				schedules.add(schedule);
			}
		}

		return schedules;
	}

	/**
	 * Overloads getStops(int, Context) by parameter type. This one returns the server's stop list
	 * and writes no table.
	 */
	private List<Stop2> getStops(Long sessionId) throws IOException,
			XmlPullParserException {
		String METHOD_NAME = "BA_gRtS";
		String SOAP_ACTION = "atti.cc/BA_gRtS";

		List<Stop2> stops = new ArrayList<Stop2>();
		SoapObject request;
		SoapSerializationEnvelope envelope;
		HttpTransportSE aTransport;
		SoapObject response;
		String responseStr;

		// Build the SOAP Envelope for our request
		request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("s", sessionId);
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		aTransport = new HttpTransportSE(
				callingContext.getString(R.string.url));

		aTransport.call(SOAP_ACTION, envelope);
		response = (SoapObject) envelope.bodyIn;
		responseStr = response.getPropertyAsString("BA_gRtSResult");

		if (!responseStr.equals("-1")) {
			// Returned
			String[] stopRows = StringUtils.bracketPattern.split(responseStr);
			for (String stopRow : stopRows) {
				stops.add(new Stop2(stopRow));
			}
		}

		return stops;
	}

	/**
	 * The sessionId argument is not sent; the session is read from BaseApplication.session2 when
	 * the call is made. A reply that is not a plain integer makes Integer.parseInt throw
	 * NumberFormatException, which is neither of the declared exceptions.
	 */
	private int getLastModified(Long sessionId, int tableId)
			throws IOException, XmlPullParserException {
		String METHOD_NAME = "GetLastModified";
		String SOAP_ACTION = "atti.cc/GetLastModified";

		// Build the SOAP Envelope for our request
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		request.addProperty("s",
				BaseApplication.session2.getSessionId());
		request.addProperty("tableId", tableId);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE aTransport = new HttpTransportSE(
				this.callingContext.getString(R.string.url));

		aTransport.call(SOAP_ACTION, envelope);
		SoapObject response = (SoapObject) envelope.bodyIn;
		String responseStr = response
				.getPropertyAsString("GetLastModifiedResult");
		return Integer.parseInt(responseStr);
	}

	/**
	 * Updates every row that matches both the unit and the gid, using bound arguments rather than
	 * string concatenation. It uses the database field as last set by open or another method, so
	 * one of those must have run first.
	 */
	public void updateTrackAddress(int unitId, int gId, String address) {
		ContentValues values = new ContentValues();
		values.put("address", address);

		database.update("tracks", values, "unit_id=? AND gid=?",
				new String[] { Integer.toString(unitId), Integer.toString(gId) });
		return;
	}

	public void createTracksFromBatch(int unitId, byte[] tracks) {
		int speed;
		int timestamp;
		int lon;
		int lat;
		int course;
		int gid;
		// Records start at byte 1 and are 21 bytes long; bytes after the last whole record are
		// ignored. For 64 bytes, (64 - 1) / 21 = 3 records, at offsets 1, 22 and 43. For an empty
		// array, -1 / 21 truncates to 0, so nothing is inserted.
		int numOfLoops = (tracks.length - 1) / 21;

		Log.d("results returned", Integer.toString(tracks.length));
		Log.d("loops", Integer.toString(numOfLoops));

		try {
			database = dbHelper.getWritableDatabase();

			database.beginTransaction();

			try {
				ContentValues values = new ContentValues();

				for (int i = 0; i < numOfLoops; i++) {
					// Field offsets within a record, counted from its start at i * 21 + 1, are:
					// timestamp 0, lon 4, lat 8, speed 12, course 14, gid 17.
					timestamp = BitConverter.toInt32(tracks, (i * 21) + 1);
					lon = BitConverter.toInt32(tracks, (i * 21) + 5);
					lat = BitConverter.toInt32(tracks, (i * 21) + 9);
					// The stored speed is scaled, not raw. A raw 1000 gives 1000 / 100.0 * 1.15 =
					// 11.5, which the int cast truncates to 11.
					speed = (int) (BitConverter
							.toInt16(tracks, (i * 21) + 13) / 100.0 * 1.15);
					course = BitConverter.toInt(tracks, (i * 21) + 15);
					gid = BitConverter.toInt32(tracks, (i * 21) + 18);

					values.put("unit_id", unitId);
					values.put("gid", gid);
					values.put("timestamp", timestamp);
					values.put("lon", lon);
					values.put("lat", lat);
					values.put("speed", speed);
					values.put("course", course);
					// address starts as an empty string, so every imported row has a non-null
					// value.
					values.put("address", "");

					database.insert("tracks", null, values);
					values.clear();
				}
				database.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Each row is split by StringUtils.pipePattern and read as timestamp, message, subject; every
	 * row gets the given unitId. A malformed row throws past the SQLException handler after the
	 * finally block has rolled the batch back.
	 */
	public void createAlertsFromBatch(int unitId, String[] alerts) {
		Log.d("results returned", Integer.toString(alerts.length));

		try {
			database = dbHelper.getWritableDatabase();

			database.beginTransaction();

			try {
				ContentValues values = new ContentValues();

				for (String currentRow : alerts) {
					String[] rowFields = StringUtils.pipePattern.split(currentRow);
					values.put("unit_id", unitId);
					values.put("timestamp", Integer.parseInt(rowFields[0]));
					values.put("message", rowFields[1]);
					values.put("subject", rowFields[2]);

					Log.d("Adding Alert", rowFields[1]);

					database.insert("alerts", null, values);
					values.clear();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * Returns at most the five newest alerts, oldest first. The query selects all columns, so the
	 * indexes 2, 3 and 4 depend on the alerts table's column order.
	 */
	public Alert[] getAlerts(int unitId, Context context) {
		ArrayList<Alert> alerts = new ArrayList<Alert>();

		Alert alert;
		Cursor cursor = null;

		Log.d("getting alerts from db", "running query...");

		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("alerts",
					null, "unit_id = " + unitId, null, null, null,
					"timestamp ASC");
			int numOfRows = cursor.getCount();
			// With 8 rows the cursor starts at position 3 and reads rows 3 to 7. With 5 or fewer
			// it starts at the first row. On an empty cursor moveToFirst leaves it after the last
			// row, so the loop does not run.
			if (numOfRows > 5)
				cursor.moveToPosition(numOfRows - 5);
			else
				cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				alert = new Alert();
				alert.datestamp = cursor.getInt(4);
				alert.subject = cursor.getString(2);
				alert.message = cursor.getString(3);

				alerts.add(alert);
				cursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return alerts.toArray(new Alert[alerts.size()]);

	}

	/**
	 * Sorts descending so the first row is the newest, and returns its column 4. With no alerts
	 * for the unit it returns -1, which GetVehicleAlertsTask treats as having no history.
	 */
	public int getLastAlertDate(int unitId) {
		int lastDate = -1;
		Cursor cursor = null;

		try {
			database = dbHelper.getReadableDatabase();

			cursor = database.query("alerts",
					null, "unit_id = " + unitId, null, null, null,
					"timestamp DESC");

			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				lastDate = cursor.getInt(4);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return lastDate;
	}

	/**
	 * Returns the new row id, or -1 when route is null or the insert fails.
	 */
	public long insertRouteFromBatch(Route route) {
		long rowId = -1;

		if (route != null) {
			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				try {
					ContentValues rowContent = new ContentValues();

					rowContent.put("route_id", Integer.valueOf(route.getId()));
					rowContent.put("route_name", route.getName());
					rowContent.put("route_color", route.getColor());
					rowContent.put("route_latslons", route.getPointsInString());
					rowContent.put("route_lastmod", route.getLastModified());

					rowId = database.insert("routes", null, rowContent);

					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return rowId;
	}

	/**
	 * Returns null for a null or empty list. Otherwise it returns one row id per route in list
	 * order, with -1 where an insert failed. Only SQLiteException is caught here.
	 */
	public long[] insertRoutesFromBatch(List<Route> routes) {
		long[] rowIds = null;

		if (routes != null && !routes.isEmpty()) {
			rowIds = new long[routes.size()];
			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				try {
					Route route;
					ContentValues rowContent;
					long rowId;
					for (int i = 0; i < routes.size(); i++) {
						route = routes.get(i);
						rowContent = new ContentValues();
						rowContent.put("route_id", Integer.valueOf(route.getId()));
						rowContent.put("route_name", route.getName());
						rowContent.put("route_color", route.getColor());
						rowContent
								.put("route_latslons", route.getPointsInString());
						rowContent.put("route_lastmod", route.getLastModified());

						rowId = database.insert("routes", null, rowContent);
						rowIds[i] = rowId;
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return rowIds;
	}

	/**
	 * Clears the routes table before the transaction starts, so a rolled-back batch leaves the
	 * table empty. Returns how many inserts succeeded. route_lastmod is not written by this
	 * method.
	 */
	public int createRoutesFromBatch(String[] routeRows) {
		int rowCount = 0;
		deleteAllRoutes();
		try {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				Route route;
				ContentValues rowContent = new ContentValues();
				for (String routeRow : routeRows) {
					route = new Route(routeRow);
					rowContent.put("route_id", Integer.valueOf(route.getId()));
					rowContent.put("route_name", route.getName());
					rowContent.put("route_color", route.getColor());
					rowContent.put("route_latslons", route.getPointsInString());
					long rowId = database.insert("routes", null, rowContent);
					if (rowId != -1)
						rowCount++;
					rowContent.clear();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return rowCount;
	}

	/**
	 * Follows the same pattern as createRoutesFromBatch for the schedules table: clear first,
	 * insert each parsed Schedule, and count the successful inserts.
	 */
	public int createSchedulesFromBatch(String[] scheduleRows) {
		int rowCount = 0;

		deleteAllSchedules();

		try {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				Schedule schedule;
				ContentValues rowContent = new ContentValues();
				for (String scheduleRow : scheduleRows) {
					schedule = new Schedule(scheduleRow);
					rowContent.put("route_id", schedule.getRouteId());
					rowContent.put("unit_id", schedule.getUnitId());
					rowContent.put("start_time", schedule.getStartTime());
					rowContent.put("end_time", schedule.getEndTime());
					rowContent.put("active_days", schedule.getActiveDays());
					rowContent.put("in_service", schedule.getInService());

					long rowId = database.insert("schedules", null, rowContent);
					if (rowId != -1)
						rowCount++;
					rowContent.clear();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return rowCount;
	}

	/**
	 * Each call is its own transaction. When the insert returns -1, the early return skips
	 * setTransactionSuccessful, so endTransaction rolls the row back and false is returned. A null
	 * schedule commits an empty transaction and returns true.
	 */
	private boolean createSchedule(Schedule schedule) {

		try {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				ContentValues rowContent = new ContentValues();
				if (schedule != null) {
					rowContent.put("route_id", schedule.getRouteId());
					rowContent.put("unit_id", schedule.getUnitId());
					rowContent.put("start_time", schedule.getStartTime());
					rowContent.put("end_time", schedule.getEndTime());
					rowContent.put("active_days", schedule.getActiveDays());
					rowContent.put("in_service", schedule.getInService());

					long rowId = database.insert("schedules", null, rowContent);
					if (rowId == -1)
						return false;
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return true;
	}

	/**
	 * Works like createSchedule for one stop. A failed insert is rolled back and reported as
	 * false, and a null stop returns true with nothing written.
	 */
	private boolean createStop(Stop2 stop) {

		try {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				ContentValues rowContent = new ContentValues();
				if (stop != null) {
					rowContent.put("stop_id", Integer.valueOf(stop.getId()));
					rowContent.put("route_id", stop.getRouteId());
					rowContent.put("stop_number", stop.getStopNumber());
					rowContent.put("stop_name", stop.getName());
					rowContent.put("stop_lat", stop.getPoint().getLatitude());
					rowContent.put("stop_lon", stop.getPoint().getLongitude());
					rowContent.put("stop_address", stop.getAddress());

					long rowId = database.insert("stops", null, rowContent);
					if (rowId == -1)
						return false;
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return true;
	}

	/**
	 * Clears stops, then parses and inserts each row in one transaction. Returns the number of
	 * successful inserts.
	 */
	public int createStopsFromBatch(String[] stopRows) {
		int rowCount = 0;

		deleteAllStops();

		try {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				Stop2 stop;
				ContentValues rowContent = new ContentValues();
				for (String stopRow : stopRows) {
					stop = new Stop2(stopRow);
					rowContent.put("stop_id", Integer.valueOf(stop.getId()));
					rowContent.put("route_id", stop.getRouteId());
					rowContent.put("stop_number", stop.getStopNumber());
					rowContent.put("stop_name", stop.getName());
					rowContent.put("stop_lat", stop.getPoint().getLatitude());
					rowContent.put("stop_lon", stop.getPoint().getLongitude());
					rowContent.put("stop_address", stop.getAddress());

					long rowId = database.insert("stops", null, rowContent);
					if (rowId != -1)
						rowCount++;
					rowContent.clear();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return rowCount;
	}

	/**
	 * Clears groups, then stores group_id and name from each row split by StringUtils.pipePattern;
	 * fields 7 and Depot give group_id 7 and name Depot. Returns the count of successful inserts,
	 * which GetGroupsTask uses to decide whether to reload.
	 */
	public int createGroupsFromBatch(String[] units) {
		int numOfGroups = 0;

		deleteAllGroups();

		try {
			database = dbHelper.getWritableDatabase();
			database.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				for (String currentRow : units) {
					String[] rowFields = StringUtils.pipePattern.split(currentRow);
					values.put("group_id", Integer.parseInt(rowFields[0]));
					values.put("name", rowFields[1]);

					Log.d("Adding Group", rowFields[1]);

					long rowId = database.insert("groups", null, values);
					if (rowId != -1)
						numOfGroups++;
					values.clear();
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}

		return numOfGroups;
	}

	public void deleteAllGroups() {
		try {
			database = dbHelper.getWritableDatabase();
			// A null whereClause deletes every row. The other delete-all methods pass "1" instead
			// and log the row count that delete returns.
			database.delete("groups", null, null);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteAllRoutes() {
		try {
			database = dbHelper.getWritableDatabase();
			int affectedRowCount = database.delete("routes", "1", null);
			Log.i(TAG, affectedRowCount + " deleted from routes table");
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteAllStops() {
		try {
			database = dbHelper.getWritableDatabase();
			int affectedRowCount = database.delete("stops", "1", null);
			Log.i(TAG, affectedRowCount + " deleted from stops table");
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteAllSchedules() {
		try {
			database = dbHelper.getWritableDatabase();
			int affectedRowCount = database.delete("schedules", "1", null);
			Log.i(TAG, affectedRowCount + " deleted from schedules table");
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void deleteVehicle(Vehicle vehicle) {
		// vehicle must be non-null. The row is matched on its _id, not on unit_id.
		long id = vehicle.getId();
		System.out.println("vehicle deleted with id: " + id);
		Log.d("VehicleDataSource delete", Long.toString(id));
		try {
			database = dbHelper.getWritableDatabase();
			database.delete("vehicles", "_id = " + id, null);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public void deleteAllVehicles() {
		try {
			database = dbHelper.getWritableDatabase();
			database.delete("vehicles", null, null);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void getLatest(Context c) {
		// An empty vehicles table is refilled from the server; otherwise the cached rows are
		// loaded. Both paths end in getAllVehiclesFromDb, which sends the vehicles-ready
		// broadcast.
		if (this.isTableEmpty("vehicles")) {
			new GetVehiclesTask().execute();
		} else {
			this.getAllVehiclesFromDb();
		}
	}

	public void getLatestRoutes(Map<Integer, Long> tableIdsMap) {
		// Only a null map starts a refresh. It runs GetRoutesTask with showProgress false, so no
		// progress messages are published.
		if (tableIdsMap == null) {
			new GetRoutesTask().execute(false);
		}
	}

	public void checkVehiclesForUpdates() {
		new CheckVehiclesForChange().execute();
	}

	/**
	 * Writes MountainLineApplication.vehicleList with Java serialization to the app-private file
	 * vehicle_data, replacing its earlier contents. getAllVehiclesFromFile reads the same file
	 * back.
	 */
	public void saveAllVehiclesToFile(Context c) {
		try {
			FileOutputStream fos = c.openFileOutput("vehicle_data",
					Context.MODE_PRIVATE);
			ObjectOutputStream oStream = new ObjectOutputStream(fos);
			Log.d("saving a unit to file: ", "saved one!");
			oStream.writeObject(MountainLineApplication.vehicleList);
			oStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void getAllVehiclesFromFile(Context c) {
		Log.d("getting a unit from file", "starting");

		try {
			// A missing file raises FileNotFoundException, which is an IOException, so the catch
			// below falls back to getLatest.
			FileInputStream fis = c.openFileInput("vehicle_data");
			ObjectInputStream iStream = new ObjectInputStream(fis);
			Log.d("getting a unit from file: ", "got one!");
			try {
				// On ClassNotFoundException the list keeps its previous contents, and the method
				// still goes on to call dataReady.
				MountainLineApplication.vehicleList = (ArrayList<Vehicle>) iStream.readObject();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			Log.d("getting a unit from file", "done getting");

			iStream.close();
		} catch (IOException e) {

			Log.d("File retreival error: ",
					"Problem getting file, reverting to getLatest()");
			this.getLatest(c);

		}

		// Runs on every path, including the getLatest fallback. There getLatest may have only
		// started an asynchronous fetch, so the vehicle list may not be filled yet.
		listActivity.dataReady();
	}

	/**
	 * Performs the same load as getAllVehiclesFromDb, but sends no broadcast, makes no
	 * dataRequestor callback, and logs SQL errors instead of letting them propagate.
	 */
	public void getAllVehiclesFromDb0() {
		Cursor cursor = null;
		Log.d("getting a unit from db", "running query...");

		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("vehicles", this.columnHeaders,
					null, null, null, null, null);
			MountainLineApplication.vehicleList.clear();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Vehicle vehicle = cursorToVehicle(cursor);
				MountainLineApplication.vehicleList.add(vehicle);
				cursor.moveToNext();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public void getAllVehiclesFromDb() {
		Cursor cursor = null;
		Log.d(TAG, "running query...");

		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("vehicles", this.columnHeaders,
					null, null, null, null, null);
			// The shared list is cleared and refilled in place, so every holder of the same list
			// object sees the reload.
			MountainLineApplication.vehicleList.clear();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Vehicle vehicle = cursorToVehicle(cursor);
				MountainLineApplication.vehicleList.add(vehicle);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		Intent unitsReadyIntent = new Intent();
		unitsReadyIntent
				.setAction(MountainLineApplication.VEHICLES_READY_ACTION);
		// Sent after the list is filled, so receivers can read MountainLineApplication.vehicleList
		// directly.
		callingContext.sendBroadcast(unitsReadyIntent, null);
		// a screen that opened with no vehicles (LiveActivity.openDataSource) goes on now
		if (dataRequestor != null) {
			dataRequestor.dataReady();
		}
	}

	@Override
	public Vehicle cursorToVehicle(Cursor cursor) {
		Vehicle vehicle = new Vehicle();
		vehicle.setId(cursor.getLong(0));
		vehicle.setUnitId(cursor.getInt(1));
		vehicle.setUnitGroupId(cursor.getInt(2));
		vehicle.setIsRealtime(cursor.getInt(3));
		vehicle.setUnitName(cursor.getString(4));
		return vehicle;
	}

	/**
	 * Chooses between a server fetch and a cache load. The cache path ends in getAllGroupsFromDb
	 * and its groups-ready broadcast; the fetch path reaches that method only when at least one
	 * group was inserted.
	 */
	public void initializeGroups(Context c) {
		try {
			database = dbHelper.getReadableDatabase();
			Cursor cursor = database
					.query("groups", null, null, null, null, null,
							null);

			int lastGroupListUpdateCheck = ((MountainLineApplication) c
					.getApplicationContext()).getGroupListLastUpdateDate();
			// Groups are refetched when none are cached, or when the last group fetch was not on
			// the current day as given by ZENVAVELTime.getTodayZero.
			if (cursor == null
					|| cursor.getCount() <= 0
					|| lastGroupListUpdateCheck != ZENVAVELTime.getTodayZero()) {
				cursor.close();
				new GetGroupsTask().execute();
			} else {
				cursor.close();
				getAllGroupsFromDb();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void initializeRoutes(Context c, boolean showProgress) {
		new GetRoutesTask().execute(showProgress);
	}

	public void initializeStops(Context c) {
		try {
			database = dbHelper.getReadableDatabase();
			Cursor cursor = database.query("stops", null, null, null,
					null, null, null);

			long currentStopListLastUpdateDate = ((MountainLineApplication) c
					.getApplicationContext()).getStopListLastUpdateDate();
			// timestamp for 0 time today
			long currentDateoZero = ZENVAVELTime.getTodayZero();

			// The hour count uses long division before the float conversion. A difference of 17999
			// gives 4, which keeps the cache, while 18000 gives 5 and starts GetStopsTask.
			float numOfHours = (currentDateoZero - currentStopListLastUpdateDate) / 3600;
			if (cursor == null || cursor.getCount() == 0 || numOfHours > 4) {
				cursor.close();
				// The value from getSessionId(true) is the only session passed to GetStopsTask,
				// which clears stops before fetching.
				new GetStopsTask().execute(BaseApplication.session2.getSessionId(true));
			} else {
				cursor.close();
				// The cached path loads with getAllStopsFromDb0, which fills stopList without
				// sending the stops-ready broadcast.
				getAllStopsFromDb0();
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void getAllGroupsFromDb() {
		Cursor cursor = null;
		Log.d("getting groups from db", "running query...");

		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("groups", null, null, null, null,
					null, null);

			// An empty table starts GetGroupsTask and returns without the broadcast. That task
			// calls back here only when it stored at least one group, so a run that stores nothing
			// does not loop.
			if (cursor != null && cursor.getCount() > 0) {
				MountainLineApplication.groupList.clear();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Group group = new Group();
					group.groupId = cursor.getInt(1);
					group.name = cursor.getString(2);
					MountainLineApplication.groupList.add(group);
					cursor.moveToNext();
				}
			} else {
				new GetGroupsTask().execute();
				cursor.close();
				return;
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}

		Intent groupsReadyIntent = new Intent();
		groupsReadyIntent
				.setAction(MountainLineApplication.GROUPS_READY_ACTION);
		callingContext.sendBroadcast(groupsReadyIntent, null);
	}

	/**
	 * Fills routeList without reading route_lastmod and without sending a broadcast.
	 */
	public void getAllRoutesFromDb0() {
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("routes", null, null, null, null,
					null, null);
			MountainLineApplication.routeList.clear();
			// moveToNext from the initial position before the first row visits every row, and
			// returns false at once on an empty cursor.
			while (cursor.moveToNext()) {
				Route route = new Route();
				route.setId(cursor.getString(1));
				route.setName(cursor.getString(2));
				route.setColor(cursor.getString(3));
				route.setPoints(cursor.getString(4));
				MountainLineApplication.routeList.add(route);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
	}

	public void getAllRoutesFromDb() {
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("routes", null, null, null, null,
					null, null);
			MountainLineApplication.routeList.clear();
			while (cursor.moveToNext()) {
				Route route = new Route();
				route.setId(cursor.getString(1));
				route.setName(cursor.getString(2));
				route.setColor(cursor.getString(3));
				route.setPoints(cursor.getString(4));
				route.setLastModified(cursor.getInt(5));
				MountainLineApplication.routeList.add(route);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		Intent routesReadyIntent = new Intent();
		routesReadyIntent
				.setAction(MountainLineApplication.ROUTES_READY_ACTION);
		// GetRoutesTask.onPostExecute also calls this method, whether or not its fetch succeeded,
		// so receivers get the routes-ready action after every routes task.
		callingContext.sendBroadcast(routesReadyIntent, null);
		return;
	}

	/**
	 * Reads stop columns starting at index 1 and also reads a display number from index 8.
	 * getAllStopsFromDb reads from index 0 and leaves the display number unset.
	 */
	public void getAllStopsFromDb0() {
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("stops", null, null, null, null,
					null, null);
			MountainLineApplication.stopList.clear();
			while (cursor.moveToNext()) {
				Stop2 stop = new Stop2();
				stop.setId(cursor.getString(1));
				stop.setRouteId(cursor.getInt(2));
				stop.setStopNumber(cursor.getInt(3));
				stop.setName(cursor.getString(4));
				Point point = new Point(cursor.getDouble(5), cursor.getDouble(6));
				stop.setPoint(point);
				stop.setAddress(cursor.getString(7));
				stop.setDisplayNumber(cursor.getString(8));
				MountainLineApplication.stopList.add(stop);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
	}

	public void getAllStopsFromDb() {
		Cursor cursor = null;
		Log.d(TAG, "getAllStopsFromDb:running query...");
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("stops", null, null, null, null,
					null, null);
			// An empty table starts GetStopsTask and returns without the broadcast. GetStopsTask
			// does not call back here, so no stops-ready action is sent for that fetch.
			if (cursor != null && cursor.getCount() > 0) {
				MountainLineApplication.stopList.clear();
				while (cursor.moveToNext()) {
					Stop2 stop = new Stop2();
					stop.setId(cursor.getString(0));
					stop.setRouteId(cursor.getInt(1));
					stop.setStopNumber(cursor.getInt(2));
					stop.setName(cursor.getString(3));
					Point point = new Point(cursor.getDouble(4), cursor.getDouble(5));
					stop.setPoint(point);
					stop.setAddress(cursor.getString(6));
					MountainLineApplication.stopList.add(stop);
				}
			} else {
				new GetStopsTask().execute(BaseApplication.session2.getSessionId(true));
				cursor.close();
				return;
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		Intent stopsReadyIntent = new Intent();
		stopsReadyIntent.setAction(MountainLineApplication.STOPS_READY_ACTION);
		callingContext.sendBroadcast(stopsReadyIntent);
	}

	/**
	 * Loads schedules from column index 1 onward, with no broadcast.
	 */
	public void getAllSchedulesFromDb0() {
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("schedules", null, null, null,
					null, null, null);
			MountainLineApplication.scheduleList.clear();
			while (cursor.moveToNext()) {
				Schedule schedule = new Schedule();
				schedule.setRouteId(cursor.getInt(1));
				schedule.setUnitId(cursor.getInt(2));
				schedule.setStartTime(cursor.getLong(3));
				schedule.setEndTime(cursor.getLong(4));
				schedule.setActiveDays(cursor.getString(5));
				schedule.setInService(cursor.getInt(6));
				MountainLineApplication.scheduleList.add(schedule);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}
	}

	/**
	 * Unlike the stops and groups loaders, this one clears the list and broadcasts even when the
	 * table is empty.
	 */
	public void getAllSchedulesFromDb() {
		Cursor cursor = null;
		Log.d(TAG, "getAllSchedulesFromDb:running query...");
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("schedules", null, null, null,
					null, null, null);
			MountainLineApplication.scheduleList.clear();
			while (cursor.moveToNext()) {
				Schedule schedule = new Schedule();
				schedule.setRouteId(cursor.getInt(0));
				schedule.setUnitId(cursor.getInt(1));
				schedule.setStartTime(cursor.getLong(2));
				schedule.setEndTime(cursor.getLong(3));
				schedule.setActiveDays(cursor.getString(4));
				schedule.setInService(cursor.getInt(5));
				MountainLineApplication.scheduleList.add(schedule);
			}
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			cursor.close();
		}

		Intent schedulesReadyIntent = new Intent();
		schedulesReadyIntent
				.setAction(MountainLineApplication.SCHEDULES_READY_ACTION);
		callingContext.sendBroadcast(schedulesReadyIntent);
	}

	/**
	 * AsyncTask.execute takes Integer varargs, so the ints are boxed one by one. Each value is an
	 * index into MountainLineApplication.vehicleList, not a unit id.
	 */
	public void getVehicleLocation(LiveActivity requestor, int... unitIndex) {
		Integer[] convertedIndexes;
		convertedIndexes = new Integer[unitIndex.length];
		for (int i = 0; i < unitIndex.length; i++) {
			convertedIndexes[i] = unitIndex[i];
		}
		new GetVehicleLocations().execute(convertedIndexes);
		// The requestor is stored after execute. GetVehicleLocations reads it only in
		// onPostExecute.
		dataRequestor = requestor;
	}

	public void getVehicleTracks(ReportActivity requestor, int... unitIndex) {
		// Only the first value is used. The track task treats it as a unit id, both for the local
		// gid lookup and for the request.
		new GetVehicleTrackTask().execute(unitIndex[0]);
		this.reportRequestor = requestor;
	}

	public void getVehicleAddress(LiveActivity requestor, int unitIndex) {
		// unitIndex is an index into vehicleList; the address task writes that vehicle's location
		// text.
		new GetVehicleAddressTask().execute(unitIndex);
		dataRequestor = requestor;
	}

	public void getVehicleAlerts(ReportActivity requestor, int... unitIndex) {
		// Only the first value is used, as a unit id for both the local alert query and the
		// request.
		new GetVehicleAlertsTask().execute(unitIndex[0]);
		this.reportRequestor = requestor;
	}

	public void checkRoutesForUpdates() {
		new CheckRoutesForChange().execute();
	}

	/**
	 * Clears the stops table, then fetches stops for each session id passed and inserts them one
	 * at a time through createStop. A failure for one session is logged and the loop moves on,
	 * and only sessions that returned a reply are counted.
	 */
	private class GetStopsTask extends AsyncTask<Long, Integer, List<Integer>> {
		@Override
		protected List<Integer> doInBackground(Long... sessionIds) {
			Log.d("Running task", "attempting to get stops...");

			String METHOD_NAME = "BA_gRtS";
			String SOAP_ACTION = "atti.cc/BA_gRtS";
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;
			String responseStr;
			List<Integer> sessionsStopCount = new ArrayList<Integer>();
			int sessionStopCount;
			Stop2 stop;

			// Needs callingContext to be an Activity; otherwise this cast fails before any network
			// call.
			MountainLineApplication ourApp = (MountainLineApplication) ((Activity) callingContext)
					.getApplication();

			// The table is cleared once, before the loop. Stops from every session passed
			// therefore accumulate, and a run where every call fails leaves the table empty.
			deleteAllStops();
			for (Long sessionId : sessionIds) {
				try {
					// Build the SOAP Envelope for our request
					request = new SoapObject(NAMESPACE, METHOD_NAME);
					request.addProperty("s", sessionId);
					envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					aTransport = new HttpTransportSE(
							callingContext.getString(R.string.url));

					aTransport.call(SOAP_ACTION, envelope);

					response = (SoapObject) envelope.bodyIn;
					responseStr = response.getPropertyAsString("BA_gRtSResult");
					Log.d(TAG, responseStr);
					sessionStopCount = 0;

					if (!responseStr.equals("-1")) {
						// Returned
						String[] stopRows = StringUtils.bracketPattern
								.split(responseStr);
						for (String stopRow : stopRows) {
							stop = new Stop2(stopRow);
							// Each stop goes through createStop in its own transaction, so stops
							// already stored stay in the table if a later row fails.
							boolean routeCreated = createStop(stop);
							if (routeCreated)
								sessionStopCount++;
							else {
								Log.e(TAG, "failed to create stop "
										+ stop.toString());
							}
						}
					}
					// Only reached when the call and parsing succeed. A session that throws adds
					// no count, so this list can be shorter than sessionIds.
					sessionsStopCount.add(sessionStopCount);
					// publishProgress hands the count to onProgressUpdate on the UI thread, which
					// only logs it.
					this.publishProgress(sessionStopCount);

				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
			// The date is recorded even when every session failed.
			ourApp.setStopListLastUpdateDate(ZENVAVELTime.getTodayZero());

			return sessionsStopCount;
		}

		@Override
		protected void onProgressUpdate(Integer... sessionStopCounts) {
			for (Integer sessionStopCount : sessionStopCounts) {
				Log.i(TAG, sessionStopCount + " stop(s) retrieved.");
			}
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */
		@Override
		protected void onPostExecute(List<Integer> sessionsStopCount) {
			int totalStopCount = 0;

			for (Integer sessionScheduleCount : sessionsStopCount) {
				totalStopCount += sessionScheduleCount;
			}

			Log.i(TAG, totalStopCount + " stop(s) created for + "
					+ sessionsStopCount.size() + " session(s)");
		}
	}

	/**
	 * Fetches schedules for each session id and adds them through createSchedule without clearing
	 * the schedules table first. Each row is its own transaction.
	 */
	private class GetSchedulesTask extends
			AsyncTask<Long, Integer, List<Integer>> {
		@Override
		protected List<Integer> doInBackground(Long... sessionIds) {
			Log.d("Running task", "attempting to get Schedules...");

			String METHOD_NAME = "BA_gRtSch";
			String SOAP_ACTION = "atti.cc/BA_gRtSch";
			MountainLineApplication application = (MountainLineApplication) ((Activity) callingContext)
					.getApplication();
			List<Integer> sessionsScheduleCount = new ArrayList<Integer>();

			for (Long sessionId : sessionIds) {
				try {
					// Build the SOAP Envelope for our request
					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
					request.addProperty("s", sessionId);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);
					HttpTransportSE aTransport = new HttpTransportSE(
							callingContext.getString(R.string.url));

					aTransport.call(SOAP_ACTION, envelope);
					SoapObject response = (SoapObject) envelope.bodyIn;
					String responseStr = response
							.getPropertyAsString("BA_gRtSchResult");

					Log.d(TAG, responseStr);
					int sessionScheduleCount = 0;
					if (!responseStr.equals("-1")) {
						// Returned
						String[] scheduleRows = StringUtils.bracketPattern
								.split(responseStr);
						for (String scheduleRow : scheduleRows) {
							Schedule schedule = new Schedule(scheduleRow);
							boolean routeCreated = createSchedule(schedule);
							if (routeCreated)
								sessionScheduleCount++;
							else {
								Log.e(TAG, "failed to create schedule "
										+ schedule.toString());
							}
						}
					}
					sessionsScheduleCount.add(sessionScheduleCount);
					this.publishProgress(sessionScheduleCount);

				} catch (IOException e) {
					// Only IOException and XmlPullParserException are caught here; any other
					// exception ends doInBackground.
					Log.e(TAG, e.getMessage());
				} catch (XmlPullParserException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

			return sessionsScheduleCount;
		}

		@Override
		protected void onProgressUpdate(Integer... sessionScheduleCounts) {
			for (Integer sessionScheduleCount : sessionScheduleCounts) {
				Log.i(TAG, sessionScheduleCount + " schedule(s) created");
			}
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */
		@Override
		protected void onPostExecute(List<Integer> sessionsScheduleCount) {
			int totalScheduleCount = 0;

			for (Integer sessionScheduleCount : sessionsScheduleCount) {
				totalScheduleCount += sessionScheduleCount;
			}

			Log.i(TAG, totalScheduleCount + " schedule(s) created for + "
					+ sessionsScheduleCount.size() + " session(s)");
		}
	}

	/**
	 * Compares the stored update values with the server's for three table ids, in a fixed order,
	 * and stops at the first newer one. Once a change is found, the later tables are not queried.
	 * A network or parse failure yields false.
	 */
	private class CheckRoutesForChange extends AsyncTask<Void, Void, Boolean> {

		private static final String TAG = "CheckRoutesForChange";

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.e(TAG, "check route for change...");

			long currentRouteLastModified;
			long currentScheduleLastModified;
			long currentStopLastModified;
			long newRouteLastModified;
			long newScheduleLastModified;
			long newStopLastModified;
			MountainLineApplication myApplication = (MountainLineApplication) callingContext
					.getApplicationContext();
			try {
				currentRouteLastModified = myApplication
						.getRouteListLastUpdatedDate();

				newRouteLastModified = getLastModified(
						BaseApplication.session2.getSessionId(), 32);
				if (newRouteLastModified > currentRouteLastModified) {
					return true;
				}

				currentScheduleLastModified = myApplication
						.getScheduleListLastUpdateDate();

				newScheduleLastModified = getLastModified(
						BaseApplication.session2.getSessionId(), 33);
				if (newScheduleLastModified > currentScheduleLastModified) {
					return true;
				}

				currentStopLastModified = myApplication
						.getStopListLastUpdateDate();

				newStopLastModified = getLastModified(
						BaseApplication.session2.getSessionId(), 34);
				if (newStopLastModified > currentStopLastModified) {
					return true;
				}

			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} catch (XmlPullParserException e) {
				Log.e(TAG, e.getMessage());
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Intent routesCheckReadyIntent = new Intent(
					MountainLineApplication.ROUTES_CHECK_READY_ACTION);
			// The extra key is the package name plus ".routesChanged"; receivers must build the
			// same key to read the boolean.
			routesCheckReadyIntent.putExtra(callingContext.getPackageName()
					+ ".routesChanged", result);

			callingContext.sendBroadcast(routesCheckReadyIntent, null);
		}
	}

	/**
	 * Refreshes routes, schedules and stops in that order. Each step reads the server's
	 * last-modified value, fetches the list, rewrites the table and then stores the value. An
	 * exception stops the sequence, so later tables keep their old rows and stored values.
	 */
	@SuppressWarnings("unused")
	private class GetRoutesTask extends AsyncTask<Boolean, String, Void> {

		private static final String TAG = "GetRoutesTask";

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so deleteTable is called on routes
			// before any route is fetched.
			deleteTable("routes");
			if (validateContext()) {
				progressDialog = new ProgressDialog(callingContext);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			Log.d("GetRoutesTask", "attempting to get Routes...");

			// With no argument nothing is fetched, yet onPostExecute still reloads routes from the
			// table that onPreExecute passed to deleteTable.
			if (params != null && params.length != 0) {
				boolean showProgress = params[0];

				int newRouteLastModified = -1;
				int newScheduleLastModified = -1;
				int newStopLastModified = -1;
				List<Route> routes;
				List<Schedule> schedules;
				List<Stop2> stops;

				MountainLineApplication myApplication = (MountainLineApplication) callingContext
						.getApplicationContext();

				try {

					// get routes
					newRouteLastModified = getLastModified(
							BaseApplication.session2.getSessionId(), 32);

					if (showProgress) {
						this.publishProgress(callingContext
								.getString(R.string.routes_retrieving_message));
					}
					routes = getRoutes(BaseApplication.session2.getSessionId());
					if (showProgress){
						this.publishProgress(callingContext
								.getString(R.string.routes_caching_message));
					}
					// The table is written before the stored value changes; getRoutes never
					// returns null, so an empty reply writes an empty table.
					insertRoutesFromBatch(routes);
					// Each date is stored only once its table is filled, so a failed fetch is
					// seen as a change by the next check and fetched again.
					myApplication.setRouteListLastUpdateDate(newRouteLastModified);

					// get schedules
					newScheduleLastModified = getLastModified(
							BaseApplication.session2.getSessionId(), 33);

					if (showProgress) {
						this.publishProgress(callingContext
								.getString(R.string.schedules_retrieving_message));
					}
					schedules = getSchedules(BaseApplication.session2
							.getSessionId());
					if (showProgress) {
						this.publishProgress(callingContext
								.getString(R.string.schedules_caching_message));
					}
					insertSchedulesFromBatch(schedules);
					myApplication.setScheduleListLastUpdateDate(newScheduleLastModified);
					// The fetched list becomes the shared schedule list directly, whatever
					// insertSchedulesFromBatch managed to store.
					MountainLineApplication.scheduleList = schedules;

					// get stops
					newStopLastModified = getLastModified(
							BaseApplication.session2.getSessionId(), 34);
					if (showProgress) {
						this.publishProgress(callingContext
								.getString(R.string.stops_retrieving_message));
					}
					stops = getStops(BaseApplication.session2.getSessionId());
					if (showProgress) {
						this.publishProgress(callingContext
								.getString(R.string.stops_caching_message));
					}
					insertStopsFromBatch(stops);
					myApplication.setStopListLastUpdateDate(newStopLastModified);

					// As with schedules, stopList is the fetched list itself, not a reload from
					// the table.
					MountainLineApplication.stopList = stops;

				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (XmlPullParserException xmlpe) {
					xmlpe.printStackTrace();
				}
				// Updated after the sequence ends, including after a failure.
				MountainLineApplication.lastCallMadeAt = System
						.currentTimeMillis();
			}

			return null;
		}

		/**
		 * Maps each route id to its RouteMod; a later row with the same route id replaces the
		 * earlier one. The session comes from BaseApplication.session2, not from the argument.
		 */
		@SuppressLint("UseSparseArrays")
		private Map<Integer, RouteMod> getRoutesModInfo(Long sessionId)
				throws IOException, XmlPullParserException {
			String METHOD_NAME = "BA_gRtLM";
			String SOAP_ACTION = "atti.cc/BA_gRtLM";

			Map<Integer, RouteMod> routeMods = new HashMap<Integer, RouteMod>();
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;
			String responseStr;
			RouteMod routeMod;

			// Build the SOAP Envelope for our request
			request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("s",
					BaseApplication.session2.getSessionId());
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			aTransport = new HttpTransportSE(
					callingContext.getString(R.string.url));

			aTransport.call(SOAP_ACTION, envelope);
			response = (SoapObject) envelope.bodyIn;
			responseStr = response.getPropertyAsString("BA_gRtLMResult");

			Log.d(TAG, responseStr);
			if (!responseStr.equals("-1")) { // Returned
				String[] routeModRows = StringUtils.bracketPattern
						.split(responseStr);
				for (String routeModRow : routeModRows) {
					routeMod = new RouteMod(routeModRow);
					routeMods.put(routeMod.getRouteId(), routeMod);
				}
			}

			return routeMods;
		}

		@Override
		protected void onProgressUpdate(String... messages) {
			for (String message : messages) {
				// Each message replaces the previous one in the dialog. The dialog exists only
				// when onPreExecute's validateContext check passed.
				progressDialog.setMessage(message);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (validateContext() && progressDialog != null
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Reloads routeList from the table just written. Schedules and stops were already put
			// into the shared lists in doInBackground.
			getAllRoutesFromDb();
		}

		/**
		 * Clears routes again and stores points from getPointsInString2, whereas the outer insert
		 * methods use getPointsInString.
		 */
		private int insertRoutesFromBatch(List<Route> routes) {
			int rowCount = 0;

			deleteTable("routes");

			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				try {
					ContentValues rowContent = new ContentValues();
					for (Route route : routes) {
						rowContent.put("route_id", Integer.valueOf(route.getId()));
						rowContent.put("route_name", route.getName());
						rowContent.put("route_color", route.getColor());
						rowContent.put("route_latslons", route.getPointsInString2());
						rowContent.put("route_lastmod", route.getLastModified());

						long rowId = database.insert("routes", null, rowContent);
						if (rowId != -1)
							rowCount++;
						rowContent.clear();
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
			}

			return rowCount;
		}

		private int insertStopsFromBatch(List<Stop2> stops) {
			int rowCount = 0;

			deleteTable("stops");

			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				try {
					ContentValues rowContent = new ContentValues();
					for (Stop2 stop : stops) {
						rowContent.put("stop_id", Integer.valueOf(stop.getId()));
						rowContent.put("route_id", stop.getRouteId());
						rowContent.put("stop_number", stop.getStopNumber());
						rowContent.put("stop_name", stop.getName());
						Point point = stop.getPoint();
						// A stop without a point is still inserted, with stop_lat and stop_lon
						// left out of its row.
						if (point != null) {
							rowContent.put("stop_lat", point.getLatitude());
							rowContent.put("stop_lon", point.getLongitude());
						}
						rowContent.put("stop_address", stop.getAddress());
						// getDisplayNumber is stored in the display_name column.
						rowContent.put("display_name", stop.getDisplayNumber());

						long rowId = database.insert("stops", null, rowContent);
						if (rowId != -1)
							rowCount++;
						rowContent.clear();
					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
			}

			return rowCount;
		}

		private int insertSchedulesFromBatch(List<Schedule> schedules) {
			int rowCount = 0;

			deleteTable("schedules");

			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				try {
					ContentValues rowContent = new ContentValues();
					for (Schedule schedule : schedules) {
						rowContent.put("route_id", schedule.getRouteId());
						rowContent.put("unit_id", schedule.getUnitId());
						rowContent.put("start_time", schedule.getStartTime());
						rowContent.put("end_time", schedule.getEndTime());
						rowContent.put("active_days", schedule.getActiveDays());
						rowContent.put("in_service", schedule.getInService());

						long rowId = database.insert("schedules", null, rowContent);
						if (rowId != -1)
							rowCount++;
						rowContent.clear();
					}
					database.setTransactionSuccessful();
				} catch (IllegalStateException e) {
					Log.e(TAG, e.getMessage());
				} finally {
					database.endTransaction();
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
			}

			return rowCount;
		}
	}

	/**
	 * Refreshes tables named in a map of table ids. It returns early for a null argument array or
	 * for a null or empty map. onPostExecute sends the routes-ready action in every case.
	 */
	@SuppressWarnings("unused")
	private class GetLatestRoutesTaskOld
			extends
			AsyncTask<Map<Integer, Long>, Void, Void> {

		private static final String TAG = "GetLatestRoutesTask";

		@Override
		protected Void doInBackground(Map<Integer, Long>... params) {
			Log.d("GetLatestRoutesTask", "attempting to get latest Routes...");

			List<Route> modifiedRoutes;
			List<Schedule> modifiedSchedules;
			List<Stop2> modifiedStops;

			MountainLineApplication myApplication = (MountainLineApplication) callingContext
					.getApplicationContext();

			if (params == null) {
				return null;
			}
			Map<Integer, Long> tableIdsMap = params[0];
			if (tableIdsMap == null || tableIdsMap.isEmpty()) {
				return null;
			}

			try {

				// update routes
				if (tableIdsMap.containsKey("32")) {
					modifiedRoutes = getRoutes(BaseApplication.session2
							.getSessionId());
					myApplication.setRouteListLastUpdateDate(tableIdsMap.get(
							"32").intValue());

					if (!modifiedRoutes.isEmpty()) {
						MountainLineApplication.routeList = modifiedRoutes;
					}
				}

				// update schedules
				if (tableIdsMap.containsKey("33")) {
					modifiedSchedules = getSchedules(BaseApplication.session2
							.getSessionId());
					myApplication.setRouteListLastUpdateDate(tableIdsMap.get(
							"33").intValue());

					if (!modifiedSchedules.isEmpty()) {
						MountainLineApplication.scheduleList = modifiedSchedules;
					}
				}

				// update stops
				if (tableIdsMap.containsKey("34")) {
					modifiedStops = getStops(BaseApplication.session2
							.getSessionId());
					myApplication.setRouteListLastUpdateDate(tableIdsMap.get(
							"34").intValue());

					if (modifiedStops.isEmpty()) {
						MountainLineApplication.stopList = modifiedStops;
					}
				}

			} catch (IOException ioe) {
				Log.e(TAG, ioe.getMessage());
			} catch (XmlPullParserException xmlpe) {
				Log.e(TAG, xmlpe.getMessage());
			}
			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			Intent routesReadyIntent = new Intent(
					MountainLineApplication.ROUTES_READY_ACTION);

			callingContext.sendBroadcast(routesReadyIntent, null);
		}

		/**
		 * Unlike the outer getLastModified, this version sends the sessionId argument it is given.
		 */
		private int getLastModified(Long sessionId, int tableId)
				throws IOException, XmlPullParserException {
			String METHOD_NAME = "GetLastModified";
			String SOAP_ACTION = "atti.cc/GetLastModified";
			SoapObject rtnObj;

			// Build the SOAP Envelope for our request
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("s", sessionId);
			request.addProperty("tableId", tableId);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE aTransport = new HttpTransportSE(
					callingContext.getString(R.string.url));

			aTransport.call(SOAP_ACTION, envelope);
			rtnObj = (SoapObject) envelope.bodyIn;
			String responseStr = rtnObj
					.getPropertyAsString("GetLastModifiedResult");
			return Integer.parseInt(responseStr);
		}

		private int updateRoute(Route route) {
			int affectedRows = -1;

			if (route != null) {
				try {
					database = dbHelper.getWritableDatabase();
					database.beginTransaction();
					try {
						ContentValues values = new ContentValues();
						values.put("route_id", Integer.valueOf(route.getId()));
						values.put("route_name", route.getName());
						values.put("route_color", route.getColor());
						values.put("route_latslons", route.getPointsInString());
						values.put("route_lastmod", route.getLastModified());

						affectedRows = database.update("routes", values,
								"route_id=" + route.getId(), null);
					} finally {
						database.endTransaction();
					}
				} catch (SQLException e) {
					Log.e(TAG, e.getMessage());
				}
			}

			return affectedRows;
		}

		private int deleteRoute(Route route) {
			int affectedRows = 0;
			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				try {
					affectedRows = database.delete("routes", "route_id="
							+ route.getId(), null);
				} finally {
					database.endTransaction();
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
			}

			return affectedRows;
		}

		/**
		 * Same as GetRoutesTask.getRoutesModInfo, except that the sessionId argument is sent.
		 */
		@SuppressLint("UseSparseArrays")
		private Map<Integer, RouteMod> getRoutesModInfo(Long sessionId)
				throws IOException, XmlPullParserException {
			String METHOD_NAME = "BA_gRtLM";
			String SOAP_ACTION = "atti.cc/BA_gRtLM";

			Map<Integer, RouteMod> routeMods = new HashMap<Integer, RouteMod>();
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;
			String responseStr;
			RouteMod routeMod;

			// Build the SOAP Envelope for our request
			request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("s", sessionId);
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			aTransport = new HttpTransportSE(
					callingContext.getString(R.string.url));

			aTransport.call(SOAP_ACTION, envelope);
			response = (SoapObject) envelope.bodyIn;
			responseStr = response.getPropertyAsString("BA_gRtLMResult");

			Log.d(TAG, responseStr);
			if (!responseStr.equals("-1")) { // Returned
				String[] routeModRows = StringUtils.bracketPattern
						.split(responseStr);
				for (String routeModRow : routeModRows) {
					routeMod = new RouteMod(routeModRow);
					routeMods.put(routeMod.getRouteId(), routeMod);
				}
			}

			return routeMods;
		}

	}

	/**
	 * Downloads the group list, rewrites the groups table through createGroupsFromBatch, and
	 * returns the number of rows stored. Any failure returns 0.
	 */
	private class GetGroupsTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d("Running task", "attempting to get Groups...");

			String METHOD_NAME = "gUGrpL";
			String SOAP_ACTION = "atti.cc/gUGrpL";
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;
			String rtn;
			Integer newGroups = 0;

			String[] rows;
			MountainLineApplication ourApp = (MountainLineApplication) ((Activity) callingContext)
					.getApplication();

			try {

				// Build the SOAP Envelope for our request
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("s",
						BaseApplication.session2.getSessionId());
				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				aTransport = new HttpTransportSE(
						callingContext.getString(R.string.url));

				aTransport.call(SOAP_ACTION, envelope);
				response = (SoapObject) envelope.bodyIn;
				rtn = response.getPropertyAsString("gUGrpLResult");
				MountainLineApplication.lastCallMadeAt = System
						.currentTimeMillis();
				Log.d("Groups response", rtn);
				// split the response into rows
				rows = rtn.split("\ufffd");
				// The group date is stored before the insert. Because createGroupsFromBatch clears
				// the table first, a failed insert leaves it empty, and initializeGroups refetches
				// on its empty-table check regardless of the date.
				ourApp.setGroupListLastUpdateDate(ZENVAVELTime.getTodayZero());
				newGroups = createGroupsFromBatch(rows);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return newGroups;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */
		@Override
		protected void onPostExecute(Integer newGroupCount) {
			// Only a run that stored groups reloads them and broadcasts. A count of zero,
			// including after any failure, leaves the lists as they were.
			if (newGroupCount > 0) {
				getAllGroupsFromDb();
			}
		}
	}

	/**
	 * Fetches a unit's alerts newer than the last stored one and appends them to the alerts table.
	 */
	private class GetVehicleAlertsTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... units) {
			MountainLineApplication myApplication = (MountainLineApplication) reportRequestor
					.getApplication();

			int lastAlertReportDay = myApplication.getAlertReportDate();
			int today = ZENVAVELTime.getTodayZero();

			// When the stored report day differs from today, alerts is passed to deleteTable and
			// today is recorded, so this branch runs once per day unless the stored date changes.
			if (today != lastAlertReportDay) {
				Log.d("alerts", "Clearing alerts table...");
				deleteTable("alerts");
				myApplication.updateAlertReportDate(today);
			}

			Log.d("Running task", "attempting to get Unit Alerts...");

			String METHOD_NAME = "gAltHist";
			String SOAP_ACTION = "atti.cc/gAltHist";
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;
			String rtn = "0:no location";

			try {

				// Build the SOAP Envelope for our request
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("s", MountainLineApplication.session2.getSessionId());
				request.addProperty("uID", units[0]);

				// find the last alert date and use the following one... or
				// today at zero if there are none
				int lastAlert = getLastAlertDate(units[0]);
				if (lastAlert == -1) {
					request.addProperty("sDate", ZENVAVELTime.getTodayZero());
				} else {
					// Asking from one past the newest stored timestamp keeps that alert from being
					// fetched again; a newest of 5000 gives sDate 5001.
					lastAlert = lastAlert + 1;
					request.addProperty("sDate", lastAlert);
				}

				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				aTransport = new HttpTransportSE(
						callingContext.getString(R.string.url));

				aTransport.call(SOAP_ACTION, envelope);
				response = (SoapObject) envelope.bodyIn;
				rtn = response.getPropertyAsString("gAltHistResult");
				MountainLineApplication.lastCallMadeAt = System
						.currentTimeMillis();
				Log.d("Alerts response", rtn);

				String[] rows;

				// split the response into rows
				rows = rtn.split("\ufffd");
				// Rows are split on the same separator character as groups, and
				// createAlertsFromBatch reads each one as timestamp, message and subject.
				createAlertsFromBatch(units[0], rows);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// rtn keeps its non-null default when the call fails, so onPostExecute still refreshes
			// the report screen.
			return rtn;
		}

		@Override
		protected void onPostExecute(String response) {

			if (response != null && reportRequestor != null) {
				reportRequestor.refresh();
			}

		}
	}

	/**
	 * Fetches new track points for one unit and stores them. The tracks table is passed to
	 * deleteTable when the day changes, just as alerts are.
	 */
	private class GetVehicleTrackTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... units) {
			MountainLineApplication myApplication = (MountainLineApplication) reportRequestor
					.getApplication();

			int lastStopReportDay = myApplication.getStopReportDate();
			int today = ZENVAVELTime.getTodayZero();

			if (today != lastStopReportDay) {
				Log.d("tracks", "Clearing tracks table...");
				deleteTable("tracks");
				myApplication.updateStopReportDate(today);
			}

			Log.d("Running task", "attempting to get Unit Track...");

			String METHOD_NAME = "gUTrk";
			String SOAP_ACTION = "atti.cc/gUTrk";
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;
			String rtn = "0:no location";

			try {
				// Build the SOAP Envelope for our request
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				// The largest stored gid is sent as lastgid in string form, together with today's
				// zero as sDt.
				int lastgid = getLastGidForVehicle(units[0]);

				request.addProperty("s", BaseApplication.session2.getSessionId());
				request.addProperty("uID", units[0]);
				request.addProperty("sDt", today);
				request.addProperty("lastgid", Integer.toString(lastgid));

				Log.d("uId", Integer.toString(units[0]));
				Log.d("sDt", Integer.toString(today));
				Log.d("lastgid", Integer.toString(lastgid));

				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				aTransport = new HttpTransportSE(
						callingContext.getString(R.string.url));

				aTransport.call(SOAP_ACTION, envelope);
				response = (SoapObject) envelope.bodyIn;
				rtn = response.getPropertyAsString("gUTrkResult");
				MountainLineApplication.lastCallMadeAt = System
						.currentTimeMillis();
				Log.d("Tracks response", rtn);

				byte[] returnedBytes;

				// The reply text is converted by BitConverter.getBytes and handed to
				// createTracksFromBatch, which reads 21-byte records after one leading byte.
				returnedBytes = BitConverter.getBytes(rtn);
				createTracksFromBatch(units[0], returnedBytes);

			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return rtn;
		}

		@Override
		protected void onPostExecute(String response) {
			if (response != null && reportRequestor != null) {
				reportRequestor.refresh();
			}
		}
	}

	/**
	 * Fetches current positions for the vehicles at the given list indexes in a single request and
	 * writes them into Vehicle objects. Nothing is stored in the database.
	 */
	private class GetVehicleLocations extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... units) {
			Log.d(TAG, "attempting to get Unit Locations...");

			String METHOD_NAME = "gULoc";
			String SOAP_ACTION = "atti.cc/gULoc";
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;
			String rtn = "0:no location";

			try {
				ArrayList<Vehicle> vehiclesToGet = new ArrayList<Vehicle>();
				String uIds = "";

				int numberOfUnits = units.length;

				// Builds a comma-separated id list: indexes whose vehicles have unit ids 101 and
				// 305 give "101,305". An index outside vehicleList throws, and the generic handler
				// catches it before any request is sent.
				for (int i = 0; i < numberOfUnits; i++) {
					Vehicle unit = MountainLineApplication.vehicleList.get(units[i]);
					vehiclesToGet.add(unit);

					Log.d(TAG, Integer.toString(units[i]));

					if (i == 0) {
						uIds = uIds + Long.toString(unit.getUnitId());
					} else {
						uIds = uIds + "," + Long.toString(unit.getUnitId());
					}
				}

				Log.d(TAG, uIds);

				// Build the SOAP Envelope for our request
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("s",
						MountainLineApplication.session2.getSessionId());
				request.addProperty("uIDs", uIds);
				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				aTransport = new HttpTransportSE(
						callingContext.getString(R.string.url));

				aTransport.call(SOAP_ACTION, envelope);
				response = (SoapObject) envelope.bodyIn;
				rtn = response.getPropertyAsString("gULocResult");
				MountainLineApplication.lastCallMadeAt = System
						.currentTimeMillis();
				// resetCreatedDate runs only after the call has returned a result.
				MountainLineApplication.session2.resetCreatedDate();

				byte[] returnedBytes;

				returnedBytes = BitConverter.getBytes(rtn);

				int returnedUnits;
				// 8-byte header followed by 26-byte records per unit
				if (((returnedBytes.length - 8) % 26) == 0) {
					returnedUnits = (returnedBytes.length - 8) / 26;

					for (int i = 0; i < returnedUnits; i++) {
						// Each record's first field is passed to Vehicle.getUnitByUnitId, and the
						// fields that follow are written to the vehicle it returns.
						Vehicle unit = Vehicle.getUnitByUnitId(BitConverter.toInt32(
								returnedBytes, (i * 26) + 8));
						unit.setUpdateTime(BitConverter.toInt32(returnedBytes,
								(i * 26) + 12));
						unit.setMoveTime(BitConverter.toInt32(returnedBytes,
								(i * 26) + 16));
						// Coordinates are divided by 100000: a raw -7212345 becomes -72.12345.
						unit.setLongitude(BitConverter.toInt32(returnedBytes,
								(i * 26) + 20) / 100000.0f);
						unit.setLatitude(BitConverter.toInt32(returnedBytes,
								(i * 26) + 24) / 100000.0f);
						// Speed is divided by 100 before the short cast, so a raw 2500 becomes 25.
						unit.setSpeed((short) (BitConverter.toInt16(returnedBytes,
								(i * 26) + 28) / 100));
						unit.setCourse((short) BitConverter.toInt(returnedBytes,
								(i * 26) + 30));
					}
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return rtn;
		}

		@Override
		protected void onPostExecute(String response) {

			if (response != null && dataRequestor != null) {
				dataRequestor.refresh();
			}

		}
	}

	/**
	 * Looks up the address for one vehicle's position in vehicleList and stores the formatted
	 * address, or "Not found.", as that vehicle's location text.
	 */
	private class GetVehicleAddressTask extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... units) {
			Log.d("Running task", "attempting to get Unit address...");

			String rtn = "";
			String reverseLocation = "";
			Vehicle unit = MountainLineApplication.vehicleList.get(units[0]);

			JSONObject bingInfo = null;

			// A latitude or longitude of exactly 0.0 is treated as no position, and no request is
			// made.
			if (unit.getLatitude() != 0.0f && unit.getLongitude() != 0.0f) {
				try {
					// Build the URL
					String bingurl = callingContext.getString(R.string.geocoder_url)
							+ unit.getLatitude()
							+ ","
							+ unit.getLongitude()
							+ "?key="
							+ dataRequestor
									.getString(R.string.bing_map_key);
					// The URL is the geocoder_url resource followed by the latitude, a comma, the
					// longitude, and a key query parameter taken from a string resource.
					URL locationURL = new URL(bingurl);

					HttpURLConnection urlConnection = (HttpURLConnection) locationURL
							.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					InputStreamReader in = new InputStreamReader(
							urlConnection.getInputStream(), "UTF-8");
					int nextChar;
					// The body is read one character at a time and appended to rtn.
					while ((nextChar = in.read()) != -1) {
						rtn = rtn + (char) nextChar;
					}

					in.close();
					urlConnection.disconnect();
					// Convert to JSON
					bingInfo = new JSONObject(rtn);
				} catch (IOException e1) {

					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				unit.setLocation("Not found.");
			}

			// get location info
			if (bingInfo != null) {
				// Takes formattedAddress from the first resource of the first resource set. A
				// missing part of that path throws JSONException and leaves reverseLocation empty,
				// which stores "Not found.".
				try {
					reverseLocation = bingInfo
							.getJSONArray("resourceSets").getJSONObject(0)
							.getJSONArray("resources").getJSONObject(0)
							.getJSONObject("address")
							.getString("formattedAddress");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (reverseLocation.compareTo("") != 0) {
					unit.setLocation(reverseLocation);
				} else {
					unit.setLocation("Not found.");
				}
			}

			// If the request failed, bingInfo stays null and the vehicle's location text is left
			// unchanged.
			return rtn;

		}

		@Override
		protected void onPostExecute(String response) {
			if (dataRequestor != null) {
				dataRequestor.refresh();
			}
		}
	}

	/**
	 * Downloads the vehicle list and inserts it without clearing the table first. getLatest starts
	 * it only when isTableEmpty reports the vehicles table empty.
	 */
	private class GetVehiclesTask extends
			AsyncTask<Void, String, List<Integer>> {

		private static final String TAG = "GetVehiclesTask";

		@Override
		protected List<Integer> doInBackground(Void... params) {
			Log.d("GetVehiclesTask", "attempting to get Vehicles...");

			MountainLineApplication application = (MountainLineApplication) ((Activity) callingContext)
					.getApplication();
			List<Integer> sessionsVehicleCount = new ArrayList<Integer>();

			String METHOD_NAME = "gUList";
			String SOAP_ACTION = "atti.cc/gUList";
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;

			try {
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("s",
						BaseApplication.session2.getSessionId());
				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				aTransport = new HttpTransportSE(
						callingContext.getString(R.string.url));

				aTransport.call(SOAP_ACTION, envelope);
				response = (SoapObject) envelope.bodyIn;
				String responseStr = response
						.getPropertyAsString("gUListResult");
				Log.d(TAG, responseStr);

				// An empty reply inserts nothing and adds no count; onPostExecute still reloads
				// the table.
				if (!responseStr.equals("")) {
					String[] vehicleRows = StringUtils.bracketPattern
							.split(responseStr);
					int affectedRows = createVehiclesFromBatch(vehicleRows);

					sessionsVehicleCount.add(affectedRows);
				}

				MountainLineApplication.lastCallMadeAt = System
						.currentTimeMillis();

			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return sessionsVehicleCount;
		}

		/**
		 * Parses each row with the Vehicle string constructor, not with the pipe fields used by
		 * the outer createVehiclesFromBatch. A parse or SQL error rolls the batch back and
		 * propagates to the generic catch in doInBackground.
		 */
		private int createVehiclesFromBatch(String[] vehicleRows) {
			int affectedRows = 0;
			if (vehicleRows != null) {
				Vehicle vehicle;
				// A local variable, so the shared database field is left unchanged.
				SQLiteDatabase database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				try {
					ContentValues values = new ContentValues();

					for (int i = 0; i < vehicleRows.length; i++) {
						vehicle = new Vehicle(vehicleRows[i]);
						values.put("unit_id", vehicle.getUnitId());
						values.put("unit_name", vehicle.getUnitName());
						values.put("unit_group_id",
								vehicle.getUnitGroupId());
						values.put("unit_is_realtime",
								vehicle.getIsRealtime());

						Log.d(TAG, "" + vehicle.getUnitId());

						long rowId = database.insert("vehicles", null, values);
						if (rowId != -1)
							affectedRows++;
						values.clear();

					}
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}

			return affectedRows;
		}

		@Override
		protected void onPostExecute(List<Integer> sessionsVehicleCount) {
			int totalVehicleCount = 0;

			for (Integer sessionVehicleCount : sessionsVehicleCount) {
				totalVehicleCount += sessionVehicleCount;
			}

			Log.i(TAG, totalVehicleCount + " vehicle(s) retrieved.");
			getAllVehiclesFromDb();
		}
	}

	/**
	 * Asks the server for the vehicle list's last change value and compares it with the stored
	 * one, to choose between reloading the cache and refetching.
	 */
	private class CheckVehiclesForChange extends AsyncTask<Void, Void, Integer> {
		private static final String TAG = "CheckVehiclesForChange";

		@Override
		protected Integer doInBackground(Void... args) {
			String METHOD_NAME = "cUList";
			String SOAP_ACTION = "atti.cc/cUList";
			SoapObject request;
			SoapSerializationEnvelope envelope;
			HttpTransportSE aTransport;
			SoapObject response;

			MountainLineApplication ourApp = (MountainLineApplication) ((Activity) callingContext)
					.getApplication();

			int lastVehiclesChangeDate = ourApp
					.getVehicleListLastUpdateDate();
			// -1 marks a failed call. It survives any exception below, because rtn is assigned
			// only after parsing succeeds.
			int rtn = -1;

			try {

				// Build the SOAP Envelope for our request
				request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("s",
						BaseApplication.session2.getSessionId());
				envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				aTransport = new HttpTransportSE(
						callingContext.getString(R.string.url));

				aTransport.call(SOAP_ACTION, envelope);
				response = (SoapObject) envelope.bodyIn;
				rtn = Integer.parseInt(response
						.getPropertyAsString("cUListResult"));
				MountainLineApplication.lastCallMadeAt = System
						.currentTimeMillis();
				Log.d(TAG, "Units last update on " + rtn);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// clear the cached vehicles when the server's last change date
			// differs from the stored one; a failed call keeps them
			if (rtn != -1 && lastVehiclesChangeDate != rtn) {
				Log.d(TAG, "Clearing vehicles table...");
				deleteTable("vehicles");
				ourApp.setVehicleListLastUpdateDate(rtn);
				// Returning 0 makes onPostExecute refetch through getLatest, which then sees the
				// emptied table.
				rtn = 0;
			}

			return rtn;
		}

		@Override
		protected void onPostExecute(Integer response) {

			// A positive value means the stored date matched, so the cached table is simply
			// reloaded. A negative value comes from a failed call, and does nothing.
			if (response > 0)
				getAllVehiclesFromDb();
			else if (response == 0)
				getLatest(callingContext);

		}
	}

	public static UnitListActivity getListActivity() {
		return listActivity;
	}

	public static void setListActivity(UnitListActivity listActivity) {
		MountainLineDBDataSource.listActivity = listActivity;
	}

	public LiveActivity getDataRequestor() {
		return dataRequestor;
	}

	public void setDataRequestor(LiveActivity dataRequestor) {
		this.dataRequestor = dataRequestor;
	}

	public ReportActivity getReportRequestor() {
		return reportRequestor;
	}

	public void setReportRequestor(ReportActivity reportRequestor) {
		this.reportRequestor = reportRequestor;
	}

}
