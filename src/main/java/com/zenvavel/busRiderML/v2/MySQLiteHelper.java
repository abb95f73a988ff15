/*
 * Describes and builds the app's local SQLite database, vehicles.db, at schema version 3. The
 * public name constants give other code the table and column names to query with, and the create
 * strings use the same names for seven tables. getInstance hands out one shared helper.
 * SQLiteOpenHelper calls onCreate when the file is first made and onUpgrade when the stored
 * version is older. The upgrade path drops every table it lists and then builds the schema again,
 * so cached rows do not survive a version bump.
 */
package com.zenvavel.busRiderML.v2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

  /**
   * unit_id is declared UNIQUE, so the table holds at most one row per unit; _id is only the local
   * row number.
   */
  public static final String TABLE_VEHICLES = "vehicles";
  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_UNIT_ID = "unit_id";
  public static final String COLUMN_UNIT_GROUP_ID = "unit_group_id";
  public static final String COLUMN_UNIT_IS_REALTIME = "unit_is_realtime";
  public static final String COLUMN_UNIT_NAME = "unit_name";
  
  /**
   * Each track row is one recorded point for a unit. Its timestamp column is named through
   * TRACKS_COLUMN_DATE, and lat and lon are INTEGER columns, not REAL.
   */
  public static final String TRACKS_TABLE = "tracks";
  public static final String TRACKS_COLUMN_ID = "_id";
  public static final String TRACKS_COLUMN_UNIT_ID = "unit_id";
  public static final String TRACKS_COLUMN_GID = "gid";
  public static final String TRACKS_COLUMN_DATE = "timestamp";
  public static final String TRACKS_COLUMN_LON = "lon";
  public static final String TRACKS_COLUMN_LAT = "lat";
  public static final String TRACKS_COLUMN_SPEED = "speed";
  public static final String TRACKS_COLUMN_COURSE = "course";
  public static final String TRACKS_COLUMN_ADDRESS = "address";
  
  /**
   * Alert rows carry no uniqueness rule, so the same subject and message can be stored more than
   * once for a unit.
   */
  public static final String ALERTS_TABLE = "alerts";
  public static final String ALERTS_COLUMN_ID = "_id";
  public static final String ALERTS_COLUMN_UNIT_ID = "unit_id";
  public static final String ALERTS_COLUMN_SUBJECT = "subject";
  public static final String ALERTS_COLUMN_MESSAGE = "message";
  public static final String ALERTS_COLUMN_DATE = "timestamp";
  
  public static final String GROUPS_TABLE = "groups";
  public static final String GROUPS_COLUMN_ID = "_id";
  public static final String GROUPS_COLUMN_GROUP_ID = "group_id";
  public static final String GROUPS_COLUMN_NAME = "name";
  
  /**
   * route_id is UNIQUE and route_lastmod is NOT NULL, so every route insert must carry a
   * modification value.
   */
  public static final String ROUTES_TABLE = "routes";
  public static final String ROUTES_COLUMN_ID = "_id";
  public static final String ROUTES_COLUMN_ROUTE_ID = "route_id";
  public static final String ROUTES_COLUMN_ROUTE_NAME = "route_name";
  public static final String ROUTES_COLUMN_ROUTE_COLOR = "route_color";
  public static final String ROUTES_COLUMN_ROUTE_LATSLONS = "route_latslons";
  public static final String ROUTES_COLUMN_ROUTE_LASTMOD = "route_lastmod";
  
  /**
   * Unlike tracks, stop coordinates are REAL columns. stop_id is not declared unique, so one stop
   * id can appear in several rows, for example under different route_id values.
   */
  public static final String STOPS_TABLE = "stops";
  public static final String STOPS_COLUMN_ID = "_id";
  public static final String STOPS_COLUMN_STOP_ID = "stop_id";
  public static final String STOPS_COLUMN_ROUTE_ID = "route_id";
  public static final String STOPS_COLUMN_STOP_NUMBER = "stop_number";
  public static final String STOPS_COLUMN_STOP_NAME = "stop_name";
  public static final String STOPS_COLUMN_STOP_LAT = "stop_lat";
  public static final String STOPS_COLUMN_STOP_LON = "stop_lon";
  public static final String STOPS_COLUMN_STOP_ADDRESS = "stop_address";
  public static final String STOPS_COLUMN_STOP_DISPLAY_NAME = "display_name";
  
  public static final String SCHEDULES_TABLE = "schedules";
  public static final String SCHEDULES_COLUMN_ID = "_id";
  public static final String SCHEDULES_COLUMN_ROUTE_ID = "route_id";
  public static final String SCHEDULES_COLUMN_UNIT_ID = "unit_id";
  public static final String SCHEDULES_COLUMN_START_TIME = "start_time";
  public static final String SCHEDULES_COLUMN_END_TIME = "end_time";
  public static final String SCHEDULES_COLUMN_ACTIVE_DAYS = "active_days";
  public static final String SCHEDULES_COLUMN_IN_SERVICE = "in_service";
  
  public static final String HISTORY_TABLE = "history";
  public static final String HISTORY_ORDER_ID_COL = "_id";
  public static final String HISTORY_PRODUCT_ID_COL = "productId";
  public static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
  public static final String HISTORY_STATE_COL = "state";
  public static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

  private static final String DATABASE_NAME = "vehicles.db";
  
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
   * and recreates the tables.
   */
  private static final int DATABASE_VERSION = 3;
  
  //Create vehicles table
  private static final String DATABASE_CREATE = "CREATE TABLE vehicles (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , unit_id INTEGER NOT NULL  UNIQUE , unit_group_id INTEGER NOT NULL , unit_is_realtime INTEGER NOT NULL , unit_name VARCHAR)";
  
  //Create tracks table
  private static final String DATABASE_CREATE_TRACKS = "CREATE TABLE tracks(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, unit_id INTEGER NOT NULL , gid INTEGER NOT NULL , timestamp INTEGER NOT NULL , lon INTEGER NOT NULL , lat INTEGER NOT NULL , speed INTEGER,course INTEGER,address TEXT)";
  
  //Create alerts table
  private static final String DATABASE_CREATE_ALERTS = "CREATE TABLE alerts(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, unit_id INTEGER NOT NULL, subject TEXT, message TEXT, timestamp INTEGER NOT NULL)";
  
  private static final String DATABASE_CREATE_GROUPS = "CREATE TABLE groups(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, group_id INTEGER NOT NULL UNIQUE, name VARCHAR)";
  
  private static final String DATABASE_CREATE_ROUTES = "CREATE TABLE routes(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, route_id INTEGER NOT NULL UNIQUE, route_name VARCHAR, route_color VARCHAR, route_latslons TEXT, route_lastmod INTEGER NOT NULL)";

  private static final String DATABASE_CREATE_STOPS = "CREATE TABLE stops(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, stop_id INTEGER NOT NULL, route_id INTEGER NOT NULL, stop_number INTEGER NOT NULL, stop_name VARCHAR, stop_lat REAL NOT NULL, stop_lon REAL NOT NULL, stop_address TEXT, display_name VARCHAR)";

  private static final String DATABASE_CREATE_SCHEDULES = "CREATE TABLE schedules(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, route_id INTEGER NOT NULL, unit_id INTEGER NOT NULL, start_time NUMERIC, end_time NUMERIC, active_days VARCHAR, in_service INTEGER)";
  
  /**
   * Shared helper, created on the first getInstance call and kept in this static for the life of
   * the process.
   */
  private static MySQLiteHelper instance = null;

  /**
   * Builds the single helper lazily with the context from the first call. Contexts passed on later
   * calls are ignored, so all callers share one helper.
   */
  public static MySQLiteHelper getInstance(Context context) {
    if (instance == null) {
      instance = new MySQLiteHelper(context);
    }
    return instance;
  }

  /**
   * Private so that instances come only from getInstance; the null cursor factory selects the
   * default cursors.
   */
  private MySQLiteHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Runs only when vehicles.db does not exist yet. No create statement references another table,
   * so the listed order carries no constraint.
   */
  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
    database.execSQL(DATABASE_CREATE_TRACKS);
    database.execSQL(DATABASE_CREATE_ALERTS);
    database.execSQL(DATABASE_CREATE_GROUPS);
    database.execSQL(DATABASE_CREATE_ROUTES);
    database.execSQL(DATABASE_CREATE_STOPS);
    database.execSQL(DATABASE_CREATE_SCHEDULES);
  }

  /**
   * Every upgrade is destructive. Each listed table is dropped, and IF EXISTS keeps a table
   * missing from the older schema from aborting the step; onCreate then rebuilds the schema empty.
   * For example, an install at version 2 opened with version 3 logs the warning and loses all
   * stored vehicles, tracks and routes.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(MySQLiteHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
    db.execSQL("DROP TABLE IF EXISTS " + TRACKS_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + ALERTS_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + GROUPS_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + ROUTES_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + STOPS_TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + SCHEDULES_TABLE);
    onCreate(db);
  }

}
