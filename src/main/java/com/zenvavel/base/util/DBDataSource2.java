/*
 * Abstract SQLite-backed data access for vehicles and employees, plus row mappers for tracks and
 * drivers and a JSON-over-HTTP authentication call. Subclasses must supply dbHelper; open() then
 * takes a writable database that the insert, query, delete and count methods share through the
 * database field. The cursorTo methods build one model object from the cursor's current row by
 * fixed column position, so queries must select columns in the order those methods read them.
 * authenticateNow never touches the database and depends only on the shared static context for its
 * URL and on the session it updates.
 */
package com.zenvavel.base.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zenvavel.base.R;
import com.zenvavel.base.model.Address;
import com.zenvavel.base.model.BaseApplication;
import com.zenvavel.base.model.DriverInfo;
import com.zenvavel.base.model.Employee;
import com.zenvavel.base.model.Point;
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

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DBDataSource2
{
	protected static String TAG = "DBDataSource";
	/**
	 * Static, so every instance shares it, and each constructor call replaces it with the newest
	 * context.
	 */
	protected static Context callingContext = null;
	/**
	 * Holds this default only until the first instance is built; the constructor then replaces it
	 * with the namespace string resource for all callers.
	 */
	public static String NAME_SPACE = "fleet.example";
	
	// Database fields
	protected SQLiteDatabase database = null;
	/**
	 * Never assigned in this class, so a subclass must set it before open, close or
	 * createVehiclesFromBatch run, or those calls fail on null.
	 */
	protected DBOpenHelper dbHelper = null;

	/**
	 * Column order matters: createVehicle queries with this array and cursorToVehicle reads
	 * indexes 0 to 10 in this order; unit_location at index 11 is selected but not read.
	 */
	protected String[] vehicleColumnHeaders =
	{
		"_id",
		"unit_id",
		"unit_group_id",
		"unit_is_realtime",
		"unit_name",
		"unit_updatetime",
		"unit_movetime",
		"unit_lon",
		"unit_lat",
		"unit_speed",
		"unit_course",
		"unit_location"
	};

	/**
	 * Same order that cursorToEmployee reads by index, with _id at 0 skipped by that mapper.
	 */
	protected String[] employeesColumnHeaders =
	{
		"_id",
		"employee_id",
		"first_name",
		"last_name",
		"street",
		"city",
		"state",
		"phone",
		"email",
		"active",
		"type",
		"unit_id"
	};
	
	protected ProgressDialog progressDialog = null;

	public DBDataSource2(Context c)
	{
		callingContext = c;
		NAME_SPACE = callingContext.getString(R.string.namespace);
	}
	
	/**
	 * Must run before createVehicle, the delete methods and the count or table checks, since those
	 * use database without opening it themselves.
	 */
	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

	public SQLiteOpenHelper getDBOpenHelper() { return dbHelper; }
	
	
	
	/**
	 * Each row is pipe-separated with the unit id first and name second, e.g. "42|Truck 7" inserts
	 * unit_id 42 and unit_name "Truck 7"; other vehicle columns are left to their table defaults.
	 */
	public void createVehiclesFromBatch(String[] units)
	{
		// Unlike the other writers, this one reopens the database if it was never opened or has
		// since been closed.
		if (database == null || !database.isOpen())
		{
			database = dbHelper.getWritableDatabase();
		}

		database.beginTransaction();
		try
		{
			ContentValues values = new ContentValues();
			for (String currentRow: units)
			{
				String[] rowFields = StringUtils.pipePattern.split(currentRow);
				values.put("unit_id", Integer.parseInt(rowFields[0]));
				values.put("unit_name", rowFields[1]);

				Log.d("Adding Unit", rowFields[1]);
				database.insert("vehicles", null, values);
				// One ContentValues is reused, so clearing it keeps a row's fields from carrying
				// into the next insert.
				values.clear();
			}

			// If any row throws, for example a non-numeric id in parseInt or a row with no pipe,
			// this line is skipped and endTransaction rolls back every row of the batch.
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
	}

	public Vehicle createVehicle(int unitId, int unitGroupId, String unitName, int isRealtime)
	{
		ContentValues values = new ContentValues();
		values.put("unit_id", unitId);
		values.put("unit_group_id", unitGroupId);
		values.put("unit_name", unitName);
		values.put("unit_is_realtime", isRealtime);

		// insert returns -1 on failure; the query below then matches no row with _id -1 and the
		// method returns null.
		long insertId = database.insert("vehicles", null, values);

		Cursor cursor = database.query("vehicles",
			vehicleColumnHeaders, "_id = " + insertId,
			null, null, null, null);
		// Reading back the inserted row, rather than building from the arguments, picks up
		// whatever the table fills in for the columns not set here.
		Vehicle newVehicle = cursor.moveToFirst() ? cursorToVehicle(cursor) : null;
		cursor.close();
        return newVehicle;
	}

	public Vehicle cursorToVehicle(Cursor cursor)
	{
        Vehicle vehicle = new Vehicle();
		vehicle.setId(cursor.getLong(0));
		vehicle.setUnitId(cursor.getInt(1));
		vehicle.setUnitGroupId(cursor.getInt(2));
		vehicle.setIsRealtime(cursor.getInt(3));
		vehicle.setUnitName(cursor.getString(4));
		vehicle.setUpdateTime(cursor.getInt(5));
		vehicle.setMoveTime(cursor.getInt(6));
		// Coordinates are stored as integers scaled by 100000, so a stored 3712345 becomes
		// 37.12345.
		vehicle.setLongitude((float) cursor.getInt(7) / 100000);
		vehicle.setLatitude((float) cursor.getInt(8) / 100000);
		vehicle.setSpeed(cursor.getShort(9));
		vehicle.setCourse(cursor.getShort(10));
        return vehicle;
	}

	public Employee cursorToEmployee(Cursor cursor)
	{
		Employee employee = new Employee();
		employee.setEmployeeId(cursor.getInt(1));
		employee.setFirstName(cursor.getString(2));
		employee.setLastName(cursor.getString(3));

		Address address = new Address(cursor.getString(4), cursor.getString(5), cursor.getString(6));
		employee.setAddress(address);

		employee.setPhone(cursor.getString(7));
		employee.setEmail(cursor.getString(8));
		// Only the value 1 counts as active; 0 or any other number gives false.
		employee.setActive(cursor.getInt(9) == 1);
		employee.setType(cursor.getInt(10));

		employee.setUnitId(cursor.getInt(11));
		return employee;
	}
	
	
	/**
	 * Reads columns 1 to 6 by position, ignoring column 0; positions 3 and 4 are scaled
	 * coordinates divided by 100000 as in cursorToVehicle.
	 */
	public Track cursorToTrack(Cursor cursor)
	{
		Track track = new Track();
		track.setUnitId(cursor.getInt(1));
		track.setDatestamp(cursor.getInt(2));
		track.setPoint(new Point((float) cursor.getInt(3) / 100000, (float) cursor.getInt(4) / 100000));
		track.setSpeed(cursor.getInt(5));
		track.setCourse(cursor.getInt(6));

		return track;
	}

	/**
	 * Reads columns 1 to 4 by position, ignoring column 0, so the query must select unit id,
	 * driver id, name and phone in that order.
	 */
	public DriverInfo cursorToDriver(Cursor cursor)
	{
		DriverInfo driver = new DriverInfo();
		driver.setUnitId(cursor.getInt(1));
		driver.setDriverId(cursor.getInt(2));
		driver.setDriverName(cursor.getString(3));
		driver.setDriverPhone(cursor.getString(4));

		return driver;
	}

	public void deleteAllVehicles()
	{
		database.delete("vehicles", null, null);
	}

	public void deleteAllEmployees()
	{
		database.delete("employees", null, null);
	}

	/**
	 * Deletes by the local row _id, not by unit_id, so the vehicle must have come from a cursor or
	 * createVehicle for its id to match.
	 */
	public void deleteVehicle(Vehicle vehicle)
	{
		long id = vehicle.getId();
		System.out.println("vehicle deleted with id: " + id);
		Log.d("ManagerDataSource delete", Long.toString(id));

		database.delete("vehicles",
			"_id = " + id, null);
	}

	/**
	 * Returns true whenever any active network is reported, without checking whether it is
	 * actually connected.
	 */
	public static boolean isNetworkConnected(Context c)
	{
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

	public boolean tableExisted(String tableName)
	{
		boolean tableExisted = false;

		Cursor checkTableCursor = null;
		try
		{
			// The table name is bound as a parameter, and the loop below re-checks tbl_name
			// against it before reporting true.
			checkTableCursor = database.rawQuery(
				"SELECT * FROM sqlite_master WHERE type=\"table\" AND name=?", new String[] { tableName });
			if (checkTableCursor.moveToFirst())
			{
				int tbl_nameIndex = checkTableCursor.getColumnIndex("tbl_name");
				if (tbl_nameIndex != -1)
				{
					while (!checkTableCursor.isAfterLast())
					{
						String rowTableName = checkTableCursor.getString(tbl_nameIndex);
						if (rowTableName.equals(tableName))
						{
							tableExisted = true;
							break;
						}
						checkTableCursor.moveToNext();
					}
				}
			}
		}
		finally
		{
			if (checkTableCursor != null)
				checkTableCursor.close();
		}

		return tableExisted;
	}
	
	public boolean isTableEmpty(String tableName)
	{
		boolean isEmpty = true;
		Cursor cursor = null;
		
		// A table that does not exist counts as empty, and the COUNT query runs only after the
		// name is found in sqlite_master.
		if (tableExisted(tableName))
		{
			try
			{
				cursor = database.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
				if (cursor.moveToFirst())
				{
					int count = cursor.getInt(0);
					
					if (count == 0)
						isEmpty = true;
					else
						isEmpty = false;
				}
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		
		return isEmpty;
	}

	/**
	 * Same check as tableExisted with the name fixed to vehicles.
	 */
	public boolean isVehiclesTableExisted()
	{
		boolean vehiclesTableExisted = false;

		Cursor checkTableCursor = null;
		try
		{
			checkTableCursor = database.rawQuery(
				"SELECT * FROM sqlite_master WHERE type=\"table\" AND name=\"vehicles\"", null);
			if (checkTableCursor.moveToFirst())
			{
				int tbl_nameIndex = checkTableCursor.getColumnIndex("tbl_name");
				if (tbl_nameIndex != -1)
				{
					while (!checkTableCursor.isAfterLast())
					{
						String tableName = checkTableCursor.getString(tbl_nameIndex);
						if (tableName.equals("vehicles"))
						{
							vehiclesTableExisted = true;
							break;
						}
						checkTableCursor.moveToNext();
					}
				}
			}
		}
		finally
		{
			if (checkTableCursor != null)
				checkTableCursor.close();
		}

		return vehiclesTableExisted;
	}

	/**
	 * Returns 0 both when the vehicles table is missing and when it has no rows.
	 */
	public int getVehicleCount()
	{
		int vehicleCount = 0;
		Cursor cursorVehicleCount = null;

		if (isVehiclesTableExisted())
		{
			try
			{
				cursorVehicleCount = database.rawQuery("SELECT COUNT(*) FROM vehicles", null);
				
				if (cursorVehicleCount.moveToFirst())
				{
					vehicleCount = cursorVehicleCount.getInt(0);
				}
			}
			finally
			{
				if (cursorVehicleCount != null)
					cursorVehicleCount.close();
			}
		}
		return vehicleCount;
	}
	
	public SQLiteDatabase getDatabase()
	{
		return database;
	}
	
	/**
	 * Returns null when ap is null, fails validate, the server answers with anything but HTTP 200,
	 * the body is empty, or any caught exception occurs; each failure is only logged.
	 */
	public AuthResult authenticateNow(AuthParam ap)
	{
		final String METHOD_NAME = "xCord1";

		AuthResult authResult = null;
		
		String url = callingContext.getString(R.string.url2) + "/" + METHOD_NAME;
		
		if (ap != null)
		{
			if (!ap.validate())
			{
				Log.e(TAG, "credential missing info");
			}
			else
			{
				// The parameters go into the shared session before the request is sent, so they
				// stay stored even when authentication then fails.
				BaseApplication.session2.setAuthParam(ap);
				
				HttpURLConnection conn = null;
				BufferedOutputStream bos = null;
				BufferedInputStream bis = null;
				
				try
				{
					URL urlObject = new URL(url);
					conn = (HttpURLConnection) urlObject.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
		
					conn.setRequestMethod("POST");

			        conn.setUseCaches(false);
			        // Both connecting and each read give up after five seconds, surfacing as an
			        // IOException that the catch below logs.
			        conn.setConnectTimeout(5000);
			        conn.setReadTimeout(5000);
			        conn.setRequestProperty("Content-Type", "application/json");
			        conn.setRequestProperty("connection", "close");
			        conn.connect();
					
			        
		    		// The body carries only profile, app id and app version under the
		    		// single-letter keys s, a and v.
		    		JSONObject json = new JSONObject();
		    		json.put("s", ap.getProfile());
		    		json.put("a", ap.getAppId());
		    		json.put("v", ap.getAppVersion());
		    		
		    		bos = new BufferedOutputStream(conn.getOutputStream());
		    		bos.write(json.toString().getBytes());
		    		bos.flush();
		    		
		            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
		            {
		            	Log.e(url, conn.getResponseMessage());
		            }
		            else
		            {
		        		bis = new BufferedInputStream(conn.getInputStream());
		        		
		        		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		        		int byteCount = 0;
		        		byte[] buffer = new byte[256];
		
		        		// The bytes are collected and turned into a String once, using the
		        		// platform default charset, so no character is split between chunks.
		        		while ((byteCount = bis.read(buffer)) != -1)
		        		{
		        			sb.write(buffer, 0, byteCount);
		        		}
		        		
		        		// The full response text is handed to AuthResult for parsing.
		        		if (!TextUtils.isEmpty(sb.toString()))
		        		{
			    			authResult = new AuthResult(sb.toString());
		        		}
		            }
				}
				catch (IllegalStateException ise)
				{
					Log.e(TAG, ise.getMessage());
				}
				catch (NullPointerException npe)
				{
					Log.e(TAG, npe.getMessage());
				}
				catch (MalformedURLException mue)
				{
					Log.e(TAG, mue.getMessage());
				}
				catch (JSONException jsone)
				{
					Log.e(TAG, jsone.getMessage());
				}
				catch (IOException ioe)
				{
					Log.e(TAG, ioe.getMessage());
				}
				finally
				{
					// Runs on success and on every caught failure; each close is wrapped
					// separately so one failing close still lets the other run.
					if (conn != null)
					{
						conn.disconnect();
					}				
					
					if (bis != null)
					{
						try
						{
							bis.close();
						}
						catch (IOException ioe)
						{
							Log.e(TAG, ioe.getMessage());
						}
					}
		
					if (bos != null)
					{
						try
						{
							bos.close();
						}
						catch (IOException ioe)
						{
							Log.e(TAG, ioe.getMessage());
						}
					}
				}
			}
		}
		
		return authResult;
	}

}
