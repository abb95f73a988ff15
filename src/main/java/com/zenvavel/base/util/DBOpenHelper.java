/*
 * Defines the schema for the vehicles and employees tables in vehicles.db and leaves the schema
 * version to subclasses through the constructor. SQLiteOpenHelper calls onCreate on a fresh file
 * and onUpgrade when the stored version is lower than the one passed in. The upgrade drops both
 * tables and recreates them, so all stored rows are lost. The vehicles table adds movement,
 * position, speed, course, location and type columns beyond DBOpenHelperOld's, and the employees
 * table adds a driver console flag and a last message timestamp. Both helpers name the same
 * database file.
 */
package com.zenvavel.base.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class DBOpenHelper extends SQLiteOpenHelper {
	public static final String TABLE_VEHICLES = "vehicles";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_UNIT_ID = "unit_id";
	public static final String COLUMN_UNIT_GROUP_ID = "unit_group_id";
	public static final String COLUMN_UNIT_IS_REALTIME = "unit_is_realtime";
	public static final String COLUMN_UNIT_NAME = "unit_name";
	public static final String COLUMN_UNIT_UPDATETIME = "unit_updatetime";
	public static final String COLUMN_UNIT_MOVETIME = "unit_movetime";
	public static final String COLUMN_UNIT_LON = "unit_lon";
	public static final String COLUMN_UNIT_LAT = "unit_lat";
	public static final String COLUMN_UNIT_SPEED = "unit_speed";
	public static final String COLUMN_UNIT_COURSE = "unit_course";
	public static final String COLUMN_UNIT_LOCATION = "unit_location";
	public static final String COLUMN_UNIT_TYPE = "unit_type";

	public static final String EMPLOYEES_TABLE = "employees";
	public static final String EMPLOYEES_COLUMN_ID = "_id";
	public static final String EMPLOYEES_EMPLOYEE_ID = "employee_id";
	public static final String EMPLOYEES_FIRST_NAME = "first_name";
	public static final String EMPLOYEES_LAST_NAME = "last_name";
	public static final String EMPLOYEES_STREET = "street";
	public static final String EMPLOYEES_CITY = "city";
	public static final String EMPLOYEES_STATE = "state";
	public static final String EMPLOYEES_PHONE = "phone";
	public static final String EMPLOYEES_EMAIL = "email";
	public static final String EMPLOYEES_STATUS = "active";
	public static final String EMPLOYEES_TYPE = "type";
	public static final String EMPLOYEES_UNIT_ID = "unit_id";
	public static final String EMPLOYEES_HAS_DRIVER_CONSOLE = "has_driver_console";
	public static final String EMPLOYEES_LAST_MESSAGE_TIMESTAMP = "last_message_timestamp";
	
	private static final String DATABASE_NAME = "vehicles.db";

	/**
	 * unit_id is NOT NULL and UNIQUE, so a second insert with the same unit id fails, while _id is
	 * generated by SQLite.
	 */
	private static final String DATABASE_CREATE_VEHICLES = "CREATE TABLE " + TABLE_VEHICLES
			+ " (" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ COLUMN_UNIT_ID + " INTEGER NOT NULL UNIQUE, "
			+ COLUMN_UNIT_GROUP_ID + " INTEGER, "
			+ COLUMN_UNIT_IS_REALTIME + " INTEGER, "
			+ COLUMN_UNIT_NAME + " VARCHAR, "
			+ COLUMN_UNIT_UPDATETIME + " INTEGER, "
			+ COLUMN_UNIT_MOVETIME + " INTEGER, "
			+ COLUMN_UNIT_LON + " INTEGER, "
			+ COLUMN_UNIT_LAT + " INTEGER, "
			+ COLUMN_UNIT_SPEED + " INTEGER, "
			+ COLUMN_UNIT_COURSE + " INTEGER, "
			+ COLUMN_UNIT_LOCATION + " VARCHAR, "
			+ COLUMN_UNIT_TYPE + " INTEGER"
			+ ")";
	
	/**
	 * This table has no unique constraint, so the same employee_id can be stored more than once.
	 */
	private static final String DATABASE_CREATE_EMPLOYEES = "CREATE TABLE " + EMPLOYEES_TABLE
			+ " (" + EMPLOYEES_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ EMPLOYEES_EMPLOYEE_ID + " INTEGER, "
			+ EMPLOYEES_FIRST_NAME + " VARCHAR, "
			+ EMPLOYEES_LAST_NAME + " VARCHAR, "
			+ EMPLOYEES_STREET + " VARCHAR, "
			+ EMPLOYEES_CITY + " VARCHAR, "
			+ EMPLOYEES_STATE + " VARCHAR, "
			+ EMPLOYEES_PHONE + " VARCHAR, "
			+ EMPLOYEES_EMAIL + " VARCHAR, "
			+ EMPLOYEES_STATUS + " INTEGER, "
			+ EMPLOYEES_TYPE + " INTEGER, "
			+ EMPLOYEES_UNIT_ID + " INTEGER, "
			+ EMPLOYEES_HAS_DRIVER_CONSOLE + " INTEGER, "
			+ EMPLOYEES_LAST_MESSAGE_TIMESTAMP + " INTEGER"
			+ ")";
	
	/**
	 * When the database is first opened, dbVersion is compared with the version stored in the file
	 * to choose between onCreate and onUpgrade.
	 */
	public DBOpenHelper(Context context, int dbVersion) {
		super(context, DATABASE_NAME, null, dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		db.execSQL(DATABASE_CREATE_VEHICLES);
		db.execSQL(DATABASE_CREATE_EMPLOYEES);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
		// Tables are dropped first because the CREATE statements have no IF NOT EXISTS and would
		// fail on tables that already exist.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
		db.execSQL("DROP TABLE IF EXISTS " + EMPLOYEES_TABLE);
		db.execSQL(DATABASE_CREATE_VEHICLES);
		db.execSQL(DATABASE_CREATE_EMPLOYEES);		
	}
	
	/**
	 * Declared after its use in the overrides above, which Java allows because static fields are
	 * initialized before any instance method runs.
	 */
	private static final String TAG = "DBOpenHelper";
}
