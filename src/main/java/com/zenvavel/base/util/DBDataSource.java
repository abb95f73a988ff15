/*
 * Keeps vehicle, employee, track and driver rows in a local SQLite database, fetches credentials
 * over HTTP and checks a server's last-modified time over SOAP. Every database method gets its
 * database handle from dbHelper, which this class never assigns, so a subclass must set it before
 * any of them runs. The cursorTo methods map query rows to model objects by column position, so
 * they depend on each table's column order. authenticateNow works synchronously on the caller's
 * thread and stores its parameters in BaseApplication.session2. doGetLastModified runs
 * GetLastModifiedTask in the background and hands its result back as a broadcast Intent instead of
 * a return value.
 */
package com.zenvavel.base.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenvavel.base.R;
import com.zenvavel.base.model.Address;
import com.zenvavel.base.model.BaseApplication;
import com.zenvavel.base.model.DriverInfo;
import com.zenvavel.base.model.Employee;
import com.zenvavel.base.model.Point;
import com.zenvavel.base.model.TableID;
import com.zenvavel.base.model.Track;
import com.zenvavel.base.model.Vehicle;
import com.zenvavel.base.param.AuthParam;
import com.zenvavel.base.param.AuthResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public abstract class DBDataSource {

	protected static  String TAG = "DBDataSource";
	/**
	 * Static, and the constructor overwrites it from R.string.namespace, so every instance shares
	 * whatever the most recent constructor loaded; GetLastModifiedTask builds its SOAP namespace
	 * and action from it.
	 */
	public static  String NAME_SPACE = "atti.cc";

	/**
	 * Used for resources, dialogs and broadcasts; validateContext casts it to Activity, so the
	 * task's UI steps need an Activity here.
	 */
	protected Context callingContext;	
	/**
	 * Static, so it is shared by every instance; GetLastModifiedTask keeps a dialog of its own.
	 */
	protected static ProgressDialog progressDialog = null;
	/**
	 * Almost every method reassigns this from dbHelper before use, so it only holds the last
	 * handle fetched and carries no state between calls.
	 */
	protected SQLiteDatabase database;
	protected DBOpenHelper dbHelper;

	public DBDataSource(Context context) {
		callingContext = context;
		NAME_SPACE = callingContext.getString(R.string.namespace);
	}

	public void close() {
		dbHelper.close();
	}

	public SQLiteOpenHelper getOpenHelper() {
		return dbHelper;
	}

	/**
	 * Inserts all lines in one transaction, with field 0 parsed as unit_id and field 1 as
	 * unit_name after splitting by StringUtils.pipePattern. If a line has a non-numeric first
	 * field or fewer than two fields, the exception skips setTransactionSuccessful, endTransaction
	 * rolls back every insert from the batch, and the exception reaches the caller.
	 */
	public void createVehiclesFromBatch(String[] batch) {
		database = dbHelper.getWritableDatabase();

		database.beginTransaction();

		try {
			// One ContentValues is reused and cleared after each insert, so no key from one line
			// carries into the next.
			ContentValues values = new ContentValues();
			for (String curLine : batch) {
				String[] singleRow = StringUtils.pipePattern.split(curLine);
				values.put("unit_id", Integer.parseInt(singleRow[0]));
				values.put("unit_name", singleRow[1]);
				Log.d("Adding Unit", singleRow[1]);
				database.insert("vehicles", null, values);
				values.clear();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Reads the row back by the row id that insert returned, so the Vehicle also holds column
	 * defaults the caller did not set. If insert fails it returns -1, the query finds nothing and
	 * null is returned; a SQLiteException is logged and also gives null.
	 */
	public Vehicle createVehicle(int unitId, int unitGroupId, String unitName, int isRealtime) {
		ContentValues values = new ContentValues();
		values.put("unit_id", unitId);
		values.put("unit_group_id", unitGroupId);
		values.put("unit_name", unitName);
		values.put("unit_is_realtime", isRealtime);
		Vehicle newVehicle = null;
		Cursor cursor = null;		

		try {
			database = dbHelper.getWritableDatabase();
			long insertedId = database.insert("vehicles",
					null,	values);
			cursor = database.query("vehicles", null,
					"_id = " + insertedId, null, null, null, null);
			newVehicle = cursor.moveToFirst() ? cursorToVehicle(cursor) : null;
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return newVehicle;
	}

	/**
	 * Maps by position, so it needs a cursor with every vehicles column in table order, as the
	 * null projection in createVehicle gives. Coordinates are stored as integers scaled by 100000:
	 * a stored 4512345 becomes 45.12345f. Index 11 is not read.
	 */
	public Vehicle cursorToVehicle(Cursor cursor) {
		Vehicle newVehicle = new Vehicle();
		newVehicle.setId(cursor.getLong(0));
		newVehicle.setUnitId(cursor.getInt(1));
		newVehicle.setUnitGroupId(cursor.getInt(2));
		newVehicle.setIsRealtime(cursor.getInt(3));
		newVehicle.setUnitName(cursor.getString(4));
		newVehicle.setUpdateTime(cursor.getInt(5));
		newVehicle.setMoveTime(cursor.getInt(6));
		newVehicle.setLongitude(cursor.getInt(7) / 100000f);
		newVehicle.setLatitude(cursor.getInt(8) / 100000f);
		newVehicle.setSpeed(cursor.getShort(9));
		newVehicle.setCourse(cursor.getShort(10));
		newVehicle.setUnitType(cursor.getShort(12));
		newVehicle.setEvmBlock1(cursor.getShort(13));
		newVehicle.setEvmBlock2(cursor.getShort(14));
		
		return newVehicle;
	}

	/**
	 * Index 0 is not read; columns 4 to 6 form the Address, and active is true only when column 9
	 * holds exactly 1. Unlike getEmployee, it does not read column 12.
	 */
	public Employee cursorToEmployee(Cursor cursor) {
		Employee newEmployee = new Employee();
		newEmployee.setEmployeeId(cursor.getInt(1));
		newEmployee.setFirstName(cursor.getString(2));
		newEmployee.setLastName(cursor.getString(3));
		Address address = new Address(cursor.getString(4), cursor.getString(5),
				cursor.getString(6));
		newEmployee.setAddress(address);
		newEmployee.setPhone(cursor.getString(7));
		newEmployee.setEmail(cursor.getString(8));
		newEmployee.setActive(cursor.getInt(9) == 1);
		newEmployee.setType(cursor.getInt(10));
		newEmployee.setUnitId(cursor.getInt(11));
		
		return newEmployee;
	}

	/**
	 * Uses the same scaling by 100000 as cursorToVehicle, passing columns 3 and 4 to Point in that
	 * order.
	 */
	public Track cursorToTrack(final Cursor cursor) {
		Track newTrack = new Track();
		newTrack.setUnitId(cursor.getInt(1));
		newTrack.setDatestamp(cursor.getInt(2));		
		
		Point point = new Point(cursor.getInt(3) / 100000f, cursor.getInt(4) / 100000f);
		newTrack.setPoint(point);
		
		newTrack.setSpeed(cursor.getInt(5));
		newTrack.setCourse(cursor.getInt(6));
		return newTrack;
	}
	
	public DriverInfo cursorToDriver(final Cursor cursor) {
		DriverInfo newDriver = new DriverInfo();
		newDriver.setUnitId(cursor.getInt(1));
		newDriver.setDriverId(cursor.getInt(2));
		newDriver.setDriverName(cursor.getString(3));
		newDriver.setDriverPhone(cursor.getString(4));
		return newDriver;
	}
	
	/**
	 * Clears all named tables in a single transaction. isTableEmpty answers true for a missing
	 * table, so delete only runs on tables that exist and have rows. A SQLiteException leaves the
	 * transaction unmarked, so endTransaction rolls back any table already cleared in this call. A
	 * null array does nothing.
	 */
	public void deleteTable(String... tableNames) {		
		if (tableNames != null) {
			try {
				database = dbHelper.getWritableDatabase();
				database.beginTransaction();
				for (String tableName : tableNames) {
					if (!isTableEmpty(tableName)) {
						// Passing "1" as the where clause deletes every row and still returns the
						// count of removed rows for the log.
						int deleted = database.delete(tableName, "1", null);
						Log.d(TAG, deleted + " record(s) deleted from " + tableName);
					}
				}
				database.setTransactionSuccessful();
			} catch (SQLiteException sqle) {
				Log.e(TAG, "" + sqle.getMessage());
			} finally {
				database.endTransaction();
			}
		}
	}

	/**
	 * Removes every row outside any transaction; a failure is only logged.
	 */
	public void deleteAllVehicles() {
		try {
			database = dbHelper.getWritableDatabase();
			database.delete("vehicles", null, null);
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		}
	}

	public void deleteAllEmployees() {
		try {
			database = dbHelper.getWritableDatabase();
			database.delete("employees", null, null);
		}catch(SQLException e){
			Log.e(TAG, "" + e.getMessage());
		}
		
	}

	/**
	 * Deletes by the local _id row id from getId, which cursorToVehicle fills from column 0, not
	 * by unit_id.
	 */
	public void deleteVehicle(Vehicle vehicle) {
		long id = vehicle.getId();
		System.out.println("vehicle deleted with id: " + id);
		Log.d("ManagerDataSource delete", Long.toString(id));
		try {
			database = dbHelper.getWritableDatabase();
			database.delete("vehicles",
					"_id = " + id, null);
		}catch(SQLException e){			
			Log.e(TAG, "" + e.getMessage());
		}

	}

	/**
	 * Return true if user has an active network connection, false otherwise.
	 * 
	 * @param c
	 *            Context
	 * @return true if user has an active network connection, false otherwise.
	 */
	public static boolean isNetworkConnected(Context c) {
		// The result depends only on whether getActiveNetworkInfo returns an object.
		ConnectivityManager cm =
				(ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		return (ni != null);
	}

	/**
	 * Looks the name up in sqlite_master and then checks tbl_name for an exact match. It returns
	 * false when no row is found or when a SQLiteException is logged.
	 */
	public boolean tableExisted(final String tableName) {
		boolean existed = false;
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.rawQuery("SELECT * FROM sqlite_master WHERE " +
					"type=\"table\" AND name=\"" + tableName + "\"", null);
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("tbl_name");
				if (index != -1) {
					while (!cursor.isAfterLast()) {						
						if (cursor.getString(index).equals(tableName)) {
							existed = true;
							break;
						}
						cursor.moveToNext();
					}
				}
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());	
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return existed;
	}

	/**
	 * Returns false only when the table exists and COUNT(*) is above zero: a count of 3 gives
	 * false. A missing table, a count of 0 or a logged exception all give true.
	 */
	public boolean isTableEmpty(final String tableName) {
		boolean empty = true;
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			if (tableExisted(tableName)) {
				cursor = database.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
				if (cursor.moveToFirst()) {
					if (cursor.getInt(0) == 0) {
						empty = true;
					} else {
						empty = false;
					}
				}
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		} catch (IllegalStateException ise) {
			Log.e(TAG, "" + ise.getMessage());
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return empty;
	}

	/**
	 * Runs the same sqlite_master lookup as tableExisted with the name fixed to vehicles.
	 */
	public boolean isVehiclesTableExisted() {
		boolean existed = false;
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.rawQuery("SELECT * FROM sqlite_master WHERE " +
					"type=\"table\" AND name=\"vehicles\"", null);			
			if (cursor.moveToFirst()) {
				int index = cursor.getColumnIndex("tbl_name");
				if (index != -1) {
					while (!cursor.isAfterLast()) {
						if (cursor.getString(index).equals("vehicles")) {
							existed = true;
							break;
						}
						cursor.moveToNext();	
					}					
				}
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return existed;
	}

	/**
	 * Returns 0 when the table is missing or the query throws, so 0 does not show whether the
	 * table exists.
	 */
	public int getVehicleCount() {
		int count = 0;
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			if (tableExisted("vehicles")) {
				cursor = database.rawQuery("SELECT COUNT(*) FROM vehicles", null);
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				} 
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return count;
	}
	
	/**
	 * Count drivers who are console related and active
	 */
	public int getDriverCount() {
		// Binds 1 for both active and has_driver_console and counts rows whose type is 1 or 2.
		int count = 0;
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			if (tableExisted("employees")) {
				String[] selArgs = {String.valueOf(1), String.valueOf(1)};
				cursor = database.rawQuery("SELECT COUNT(*) FROM employees" +
						" WHERE type IN (1, 2) AND active" + 
						" = ? AND has_driver_console = ?", selArgs);
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				} 
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		} catch (IllegalStateException ise) {
			Log.e(TAG, "" + ise.getMessage());
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return count;
	}

	/**
	 * Return employee with specific employee id.
	 * @param employeeId
	 * @return Employee null if no record found
	 */
	public Employee getEmployee(int employeeId) {
		// With limit 1, duplicate employee_id rows give only the first one the query returns. This
		// mapping also reads column 12 as the driver-app flag, true only for 1.
		Employee emp = null;
		Cursor cursor = null;

		try {
			database = dbHelper.getReadableDatabase();
			String selection = "employee_id = ? ";
			String[] selectionArgs = {String.valueOf(employeeId)};
			String limit = "1";
			cursor = database.query("employees", null, selection,
			        selectionArgs, null, null, null, limit);

			if (cursor.moveToFirst()) {
			    emp = new Employee();
			    emp.setEmployeeId(cursor.getInt(1));
			    emp.setFirstName(cursor.getString(2));
			    emp.setLastName(cursor.getString(3));

			    Address address = new Address(cursor.getString(4), cursor.getString(5),
			            cursor.getString(6));
			    emp.setAddress(address);
			    emp.setPhone(cursor.getString(7));
			    emp.setEmail(cursor.getString(8));
			    emp.setActive(cursor.getInt(9) == 1);
			    emp.setType(cursor.getInt(10));
			    emp.setUnitId(cursor.getInt(11));
			    emp.setDriverApp(cursor.getInt(12) == 1);
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return emp;
	}

	/**
	 * @return a list of employees
	 */
	public List<Employee> getEmployees() {
		// Starting from before the first row, moveToNext visits every row; an empty table gives an
		// empty list. If a SQLiteException is thrown mid-loop, the employees already added are
		// still returned.
		List<Employee> employees = new ArrayList<Employee>();
		Cursor cursor = null;
		try {
			database = dbHelper.getReadableDatabase();
			cursor = database.query("employees", null, null,
			        null, null, null, null);
			while (cursor.moveToNext()) {
			    Employee emp = new Employee();
			    emp.setEmployeeId(cursor.getInt(1));
			    emp.setFirstName(cursor.getString(2));
			    emp.setLastName(cursor.getString(3));

			    Address address = new Address(cursor.getString(4), cursor.getString(5),
			            cursor.getString(6));
			    emp.setAddress(address);
			    emp.setPhone(cursor.getString(7));
			    emp.setEmail(cursor.getString(8));
			    emp.setActive(cursor.getInt(9) == 1);
			    emp.setType(cursor.getInt(10));
			    emp.setUnitId(cursor.getInt(11));
			    emp.setDriverApp(cursor.getInt(12) == 1);

			    employees.add(emp);
			}
		} catch (SQLiteException sqle) {
			Log.e(TAG, "" + sqle.getMessage());
		} finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}
		
		return employees;
	}

	/**
	 * Returns null without any network call when authParam is null or fails validate. A valid
	 * authParam goes into session2 before the request, so it stays there even if the request
	 * fails. It POSTs a JSON object built from the profile, app id and app version to url2 plus
	 * "/xCord1", with 5-second connect and read timeouts. It returns an AuthResult only for HTTP
	 * 200 with a non-empty body, otherwise null.
	 */
	public AuthResult authenticateNow(final AuthParam authParam) {
		final String METHOD_NAME = "xCord1";
		AuthResult authResult = null;
		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		final String URL = callingContext.getString(R.string.url2) +
				"/" + METHOD_NAME;

		if ( authParam != null ) {
			if ( !authParam.validate() ) {
				Log.e(TAG, "credential missing info");
				return null;
			}

			BaseApplication.session2.setAuthParam(authParam);
		} else {
			return null;
		}

		try {
			conn = (HttpURLConnection) new URL(URL).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");			
			conn.setUseCaches(false);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("connection", "close");
			conn.connect();

			JSONObject jsonParam = new JSONObject();
			jsonParam.put("s", authParam.getProfile());
			jsonParam.put("a", authParam.getAppId());
			jsonParam.put("v", authParam.getAppVersion());

			bos = new BufferedOutputStream(conn.getOutputStream());
			bos.write(jsonParam.toString().getBytes());		
			bos.flush();

			// Reading the response code completes the request. For any other status, the response
			// message is logged under the URL as its tag.
			if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				bis = new BufferedInputStream(conn.getInputStream());
				// The bytes are decoded once at the end, so no character is split between reads.
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int read;
				while ( (read = bis.read(buffer)) != -1 ) {
					sb.write(buffer, 0, read);
				}
				// toString decodes the collected bytes with the platform default charset.
				if ( !TextUtils.isEmpty(sb.toString()) ) {
					authResult = new AuthResult(sb.toString());
				}
			} else {
				Log.e(URL, conn.getResponseMessage());
			}
		} catch (IllegalStateException ise) {
			Log.e(TAG, "" + ise.getMessage());
		} catch (NullPointerException npe) {
			Log.e(TAG, "" + npe.getMessage());
		} catch (MalformedURLException e) {
			Log.e(TAG, "" + e.getMessage());
		} catch (JSONException jsone) {
			Log.e(TAG, "" + jsone.getMessage());
		} catch (IOException ioe) {
			Log.e(TAG, "" + ioe.getMessage());
		} finally {
			// The connection is disconnected first, then each stream is closed; errors from close
			// are only logged.
			if ( conn != null ) {
				conn.disconnect();
			}
			if ( bis != null ) {
				try {
					bis.close();
				} catch (IOException ioe2) {
					Log.e(TAG, "" + ioe2.getMessage());	
				}
			}			
			if ( bos != null ) {
				try {
					bos.close();					
				} catch (IOException ioe2) {
					Log.e(TAG, "" + ioe2.getMessage());
				}
			}
		}		

		return authResult;
	}

	/**
	 * Only args[0] is used, as the table id. The outcome arrives later as a broadcast. As an
	 * AsyncTask, it is started with execute, which must be called from the main thread.
	 */
	public void doGetLastModified(Integer... args) {
		new GetLastModifiedTask().execute(args);
	}

	/**
	 * Returns false for a null context. From API 17 it checks isDestroyed and below that
	 * isFinishing. The cast throws ClassCastException if the context is not an Activity.
	 */
	public boolean validateContext() {
		boolean alive = false;
		if ( callingContext != null ) {
			Activity act = (Activity) callingContext;
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
				if ( !act.isDestroyed() ) {
					alive = true;
				}
			} else {
				if ( !act.isFinishing() ) {
					alive = true;
				}
			}
		}
		
		return alive;
	}

	/**
	 * onPreExecute shows a dialog on the main thread, doInBackground makes the SOAP call, and
	 * onPostExecute dismisses the dialog and broadcasts the result with the table id.
	 */
	private class GetLastModifiedTask extends AsyncTask<Integer, Void, Integer> {

		private static final String TAG = "GetLastModifiedTask";

		private int tableId;
		// Each task keeps its own dialog, so tasks that overlap each dismiss theirs.
		private ProgressDialog progressDialog = null;

		public GetLastModifiedTask() {			
			// Stays -1 when execute gets no arguments, so the broadcast then carries table id -1
			// and no action.
			tableId = -1;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is only created while the Activity is alive; otherwise progressDialog
			// stays null and onPostExecute skips the dismiss.
			if ( validateContext() ) {
				progressDialog = new ProgressDialog(callingContext);
				progressDialog.setMessage(callingContext.getString(R.string.updating_data));
				progressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			String METHOD_NAME = "GetLastModified";
			String SOAP_ACTION = NAME_SPACE + "/" + METHOD_NAME;
			// -1 is returned for missing arguments, an empty body, the -9999 answer, a fault, a
			// body that is not a number, or an IOException or XmlPullParserException.
			int lastModified = -1;
			if ( args != null && args.length != 0 ) {
				tableId = args[0];
			} else {
				return lastModified;
			}

			try {
				SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
				request.addProperty("s", BaseApplication.session2.getSessionId());
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				// Sets ksoap2's dotNet flag on the envelope for services written for .NET.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				HttpTransportSE androidHttpTransport = new
						HttpTransportSE(callingContext.getString(R.string.url));

				androidHttpTransport.call(SOAP_ACTION, envelope);
				
				// reset session's created date
				BaseApplication.session2.resetCreatedDate();
				
				// If bodyIn is not a SoapObject, the ClassCastException is caught below and -1 is
				// returned.
				SoapObject result = (SoapObject) envelope.bodyIn;
				String body = result.getPropertyAsString("GetLastModifiedResult");

				// An empty body returns -1 without re-authenticating. The body "-9999" calls
				// session2.authenticate and also returns -1. Any other body is parsed, so "1700"
				// gives 1700.
				if ( !body.equals("") ) {
					if ( !body.equals("-9999") ) {
						lastModified = Integer.parseInt(body);
						Log.d(TAG, "table " + tableId + " last modified on " + lastModified);
					} else {
						BaseApplication.session2.authenticate();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (ClassCastException | NumberFormatException e) {
				e.printStackTrace();
			}

			return lastModified;
		}
		
		// Dismiss ProgressDialog
		@Override
		protected void onPostExecute(Integer result) {
			// When the Activity is gone, neither the dismiss nor the broadcast happens, so the
			// result is dropped.
			if ( validateContext() ) {
				if ( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}
	
				Intent msg = new Intent();
				// Extra keys are prefixed with the package name, and lastModified is -1 on every
				// failure path of doInBackground.
				msg.putExtra(callingContext.getPackageName() + ".lastModified", (int) result);
				msg.putExtra(callingContext.getPackageName() + ".tableId", tableId);				
	
				// Only the five listed TableID values set an action; any other id is broadcast
				// with no action.
				if ( tableId == TableID.UNIT_LIST.getValue() ) {
					msg.setAction(BaseApplication.VEHICLES_UPDATE_CHECK_ACTION);
				} else if ( tableId == TableID.ENTITY_LIST.getValue() ) {
					msg.setAction(BaseApplication.ENTITIES_UPDATE_CHECK_ACTION);
				} else if ( tableId == TableID.SCHEDULED_ROUTE.getValue() ) {
					msg.setAction(BaseApplication.SCHEDULE_ROUTE_UPDATE_CHECK_ACTION);
				} else if ( tableId == TableID.SCHEDULED_ROUTE_SCHEDULES.getValue() ) {
					msg.setAction(BaseApplication.SCHEDULE_ROUTE_SCHEDULES_UPDATE_CHECK_ACTION);
				} else if ( tableId == TableID.SCHEDULED_ROUTE_STOPS.getValue() ) {
					msg.setAction(BaseApplication.SCHEDULE_ROUTE_STOPS_UPDATE_CHECK_ACTION);
				}			
	
				// A null permission means any registered receiver matching the action can receive
				// it.
				callingContext.sendBroadcast(msg, null);			
			}
		}
	}

}
