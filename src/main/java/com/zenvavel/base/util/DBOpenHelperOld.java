/*
 * Fixes schema version 3 of vehicles.db and supplies the column names that DBDataSourceOld uses in
 * its queries. onCreate and onUpgrade each build the same two tables, vehicles and employees. On
 * an existing file with a lower version, onUpgrade drops and recreates both tables, so every
 * stored row is lost.
 */
package com.zenvavel.base.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelperOld extends SQLiteOpenHelper {

	public static final String TABLE_VEHICLES = "vehicles";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_UNIT_ID = "unit_id";
	public static final String COLUMN_UNIT_GROUP_ID = "unit_group_id";
	public static final String COLUMN_UNIT_IS_REALTIME = "unit_is_realtime";
	public static final String COLUMN_UNIT_NAME = "unit_name";
	
	public static final String DRIVERS_TABLE = "drivers";

	public static final String DRIVERS_COLUMN_ID = "_id";
	public static final String DRIVERS_UNIT_ID = "unit_id";
	public static final String DRIVERS_DRIVER_ID = "driver_id";
	public static final String DRIVERS_DRIVER_NAME = "driver_name";
	public static final String DRIVERS_PHONE = "driver_phone";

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
	
	private static final String DATABASE_NAME = "vehicles.db";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade the next time an older file is opened,
	 * which wipes both tables.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * A duplicate unit_id violates UNIQUE, which makes SQLiteDatabase.insert return -1, as
	 * createVehicle relies on.
	 */
	private static final String DATABASE_CREATE_VEHICLES = "CREATE TABLE " + TABLE_VEHICLES
			+ " (" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
			+ COLUMN_UNIT_ID + " INTEGER NOT NULL UNIQUE, "
			+ COLUMN_UNIT_GROUP_ID + " INTEGER, "
			+ COLUMN_UNIT_IS_REALTIME + " INTEGER, "
			+ COLUMN_UNIT_NAME + " VARCHAR)";
	
	/**
	 * Uses the same column order as employeesColumnHeaders in DBDataSourceOld.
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
			+ EMPLOYEES_UNIT_ID + " INTEGER"
			+ ")";
	
	public DBOpenHelperOld(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_VEHICLES);
		db.execSQL(DATABASE_CREATE_EMPLOYEES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
			+ newVersion + ", which will destroy all old data");
		// Drops come first because the CREATE statements have no IF NOT EXISTS and would fail on
		// existing tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
		db.execSQL("DROP TABLE IF EXISTS " + EMPLOYEES_TABLE);
		db.execSQL(DATABASE_CREATE_VEHICLES);
		db.execSQL(DATABASE_CREATE_EMPLOYEES);
	}
	
	private static final String TAG = "DBOpenHelper";
}
