/*
 * Gives a small data-access layer over the SQLite file managed by DBOpenHelperOld. Vehicles are
 * inserted one at a time or in a batch, read back and deleted, and cursors are turned into
 * Vehicle, Employee, Track and DriverInfo objects by column position. open() must run before any
 * other database call, since the database field stays null until it fetches the writable handle,
 * and close() releases the helper. The column header arrays fix the order in which each cursorTo
 * method reads columns by index. Table existence is checked against sqlite_master, and a static
 * helper reports whether an active network exists.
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
import android.util.Log;

import com.zenvavel.base.R;
import com.zenvavel.base.model.Address;
import com.zenvavel.base.model.DriverInfo;
import com.zenvavel.base.model.Employee;
import com.zenvavel.base.model.Point;
import com.zenvavel.base.model.Track;
import com.zenvavel.base.model.Vehicle;

public class DBDataSourceOld {
	protected static String TAG = "DBDataSource";
	protected static Context callingContext = null;
	public static String NAME_SPACE = "atti.cc";

	// Database fields
	protected SQLiteDatabase database = null;
	protected DBOpenHelperOld dbHelper = null;

	/**
	 * Order matters: cursorToVehicle reads index 0 as _id through index 4 as the name, so
	 * reordering this array needs the same change there.
	 */
	protected String[] vehicleColumnHeaders = {
											   DBOpenHelperOld.COLUMN_ID,
											   DBOpenHelperOld.COLUMN_UNIT_ID, 
											   DBOpenHelperOld.COLUMN_UNIT_GROUP_ID, 
											   DBOpenHelperOld.COLUMN_UNIT_IS_REALTIME, 
											   DBOpenHelperOld.COLUMN_UNIT_NAME
											  };
	
	/**
	 * cursorToEmployee reads these by positions 1 through 11 and skips the _id at position 0.
	 */
	protected String[] employeesColumnHeaders = {
											   DBOpenHelperOld.EMPLOYEES_COLUMN_ID,
											   DBOpenHelperOld.EMPLOYEES_EMPLOYEE_ID, 
											   DBOpenHelperOld.EMPLOYEES_FIRST_NAME, 
											   DBOpenHelperOld.EMPLOYEES_LAST_NAME, 
											   DBOpenHelperOld.EMPLOYEES_STREET, 
											   DBOpenHelperOld.EMPLOYEES_CITY,
											   DBOpenHelperOld.EMPLOYEES_STATE,
											   DBOpenHelperOld.EMPLOYEES_PHONE,
											   DBOpenHelperOld.EMPLOYEES_EMAIL,
											   DBOpenHelperOld.EMPLOYEES_STATUS,
											   DBOpenHelperOld.EMPLOYEES_TYPE,
											   DBOpenHelperOld.EMPLOYEES_UNIT_ID
											  };
	
	/**
	 * Matches the positions cursorToDriver reads, from unit id at 1 through phone at 4.
	 */
	protected String[] driversColumnHeaders = {
											   DBOpenHelperOld.DRIVERS_COLUMN_ID,
											   DBOpenHelperOld.DRIVERS_UNIT_ID, 
											   DBOpenHelperOld.DRIVERS_DRIVER_ID, 
											   DBOpenHelperOld.DRIVERS_DRIVER_NAME, 
											   DBOpenHelperOld.DRIVERS_PHONE
											  };
	
	protected ProgressDialog progressDialog = null;

	protected boolean vehiclesTableExisted = false;

	/**
	 * Overwrites the static callingContext and NAME_SPACE, so the most recently built instance
	 * decides their values for every instance and for any reader of NAME_SPACE.
	 */
	public DBDataSourceOld(Context context) {
		dbHelper = new DBOpenHelperOld(context);
		callingContext = context;
		NAME_SPACE = callingContext.getString(R.string.namespace);
	}

	/**
	 * Must be called before any insert, query or delete here. getWritableDatabase may create or
	 * upgrade the schema through DBOpenHelperOld, and it can throw SQLException.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public SQLiteOpenHelper getDBOpenHelper() {
		return dbHelper;
	}

	/**
	 * Each entry is split with StringUtils.pipePattern. Field 0 must parse as an int unit id and
	 * field 1 is the name, while group id and realtime stay null. All rows share one transaction:
	 * an unparsable id or a row with fewer than two fields throws before setTransactionSuccessful,
	 * so endTransaction rolls back every row. A repeated unit id only makes insert return -1 for
	 * that row, and the other rows still commit.
	 */
	public void createVehiclesFromBatch(String[] units) {
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			String[] rowFields;
			for (String currentRow : units) {
				rowFields = StringUtils.pipePattern.split(currentRow);
				values.put(DBOpenHelperOld.COLUMN_UNIT_ID, Integer
						.parseInt(rowFields[0]));
				values.put(DBOpenHelperOld.COLUMN_UNIT_NAME, rowFields[1]);
				Log.d("Adding Unit", rowFields[1]);
				database.insert(DBOpenHelperOld.TABLE_VEHICLES, null, values);
				// Cleared so that keys from this row are not carried into the next insert.
				values.clear();
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Inserts a row, then reads it back by row id so the returned Vehicle carries the generated
	 * _id. A repeated unitId makes insert return -1, no row matches, and null is returned.
	 */
	public Vehicle createVehicle(int unitId, int unitGroupId, String unitName,
			int isRealtime) {
		ContentValues values = new ContentValues();
		values.put(DBOpenHelperOld.COLUMN_UNIT_ID, unitId);
		values.put(DBOpenHelperOld.COLUMN_UNIT_GROUP_ID, unitGroupId);
		values.put(DBOpenHelperOld.COLUMN_UNIT_NAME, unitName);
		values.put(DBOpenHelperOld.COLUMN_UNIT_IS_REALTIME, isRealtime);
		long insertId = database.insert(DBOpenHelperOld.TABLE_VEHICLES, null,
				values);
		Cursor cursor = database.query(DBOpenHelperOld.TABLE_VEHICLES,
				vehicleColumnHeaders, DBOpenHelperOld.COLUMN_ID + " = "
						+ insertId, null, null, null, null);
		Vehicle newVehicle = cursor.moveToFirst() ? cursorToVehicle(cursor) : null;
		cursor.close();
		return newVehicle;
	}

	/**
	 * The cursor must already sit on a row whose columns follow vehicleColumnHeaders, because
	 * nothing here moves it.
	 */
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
	 * Column 9 becomes active only when it equals 1, so a value of 0 or 2 both give an inactive
	 * employee.
	 */
	public Employee cursorToEmployee(Cursor cursor) {
		Employee employee = new Employee();
		employee.setEmployeeId(cursor.getInt(1));
		employee.setFirstName(cursor.getString(2));
		employee.setLastName(cursor.getString(3));
		Address address = new Address(cursor.getString(4), cursor.getString(5), cursor.getString(6));
		employee.setAddress(address);
		employee.setPhone(cursor.getString(7));
		employee.setEmail(cursor.getString(8));
		employee.setActive(cursor.getInt(9) == 1);
		employee.setType(cursor.getInt(10));
		employee.setUnitId(cursor.getInt(11));
		return employee;
	}
	
	public Track cursorToTrack(Cursor cursor) {
		Track track = new Track();
		track.setUnitId(cursor.getInt(1));
		track.setDatestamp(cursor.getInt(2));
		// The two coordinate columns are stored as ints scaled by 100000, so a stored 4512345
		// becomes 45.12345f.
		track.setPoint(new Point(cursor.getInt(3)/100000f, cursor.getInt(4)/100000f));
		track.setSpeed(cursor.getInt(5));
		track.setCourse(cursor.getInt(6));
		return track;
	}

	public DriverInfo cursorToDriver(Cursor cursor) {
		DriverInfo driver = new DriverInfo();
		driver.setUnitId(cursor.getInt(1));
		driver.setDriverId(cursor.getInt(2));
		driver.setDriverName(cursor.getString(3));
		driver.setDriverPhone(cursor.getString(4));
		return driver;
	}

	/**
	 * Removes every row but keeps the table itself.
	 */
	public void deleteAllVehicles() {
		database.delete(DBOpenHelperOld.TABLE_VEHICLES, null, null);
	}
	
	public void deleteAllEmployees() {
		database.delete(DBOpenHelperOld.EMPLOYEES_TABLE, null, null);
	}

	/**
	 * Matches on the row _id from getId, not on the unit id.
	 */
	public void deleteVehicle(Vehicle vehicle) {
		long id = vehicle.getId();
		System.out.println("vehicle deleted with id: " + id);
		Log.d("ManagerDataSource delete", Long.toString(id));
		database.delete(DBOpenHelperOld.TABLE_VEHICLES, DBOpenHelperOld.COLUMN_ID
				+ " = " + id, null);
	}

	/**
	 * Only checks that active network info exists; its connection state is not read.
	 */
	public static boolean isNetworkConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return true;
	}

	/**
	 * The WHERE clause already filters by name, so any returned row means the table exists. The
	 * loop rechecks tbl_name and yields false if that column is missing or if no row comes back.
	 */
	public boolean isVehiclesTableExisted() {
		boolean hasTable = false;
		Cursor c = null;

		try {
			String query = "SELECT * FROM sqlite_master WHERE type=\"table\" AND name=\""
					+ DBOpenHelperOld.TABLE_VEHICLES + "\"";
			c = database.rawQuery(query, null);

			if (c.moveToFirst()) {

				do {

					int tbl_nameIndex = c.getColumnIndex("tbl_name");
					if (tbl_nameIndex != -1) {

						if (c.getString(tbl_nameIndex).equals(
								DBOpenHelperOld.TABLE_VEHICLES)) {
							hasTable = true;
							break; // found
						}
					} else {
						hasTable = false;
						break; // no tbl_name column
					}
				} while (c.moveToNext());
			}
			return hasTable;
		} finally {
			c.close();
		}

	}

	/**
	 * Binds the name as a query parameter instead of concatenating it into the SQL. A null table
	 * becomes the string "null" through String.valueOf, so the query then looks for a table with
	 * that name.
	 */
	public boolean hasTable(String table) {

		boolean hasTable = false;
		Cursor c = null;

		try {
			String query = "SELECT * FROM sqlite_master WHERE type=\"table\" AND name=?";
			c = database.rawQuery(query, new String[] { String.valueOf(table) });

			if (c.moveToFirst()) {

				do {

					int tbl_nameIndex = c.getColumnIndex("tbl_name");
					if (tbl_nameIndex != -1
							&& c.getString(tbl_nameIndex).equals(table)) {
						hasTable = true;
						break; // found
					}

				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}

		return hasTable;
	}
}
