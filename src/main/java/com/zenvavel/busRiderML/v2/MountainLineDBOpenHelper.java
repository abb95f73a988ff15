/*
 * Defines the names and CREATE statements for six local SQLite tables (tracks, alerts, routes,
 * stops, schedules and groups) and hooks them into the base helper's create and upgrade steps. The
 * base class receives DATABASE_VERSION. onCreate lets the parent create its own tables first and
 * then adds these six. onUpgrade does no migration: after the parent's upgrade it drops the six
 * tables and recreates them empty, so their stored rows are lost on any version change.
 * getInstance hands out one shared helper to callers that go through it.
 */
package com.zenvavel.busRiderML.v2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zenvavel.base.util.DBOpenHelper;

public class MountainLineDBOpenHelper extends DBOpenHelper{
    
    /**
     * Column names are public so queries elsewhere can use the same strings as the CREATE
     * statements.
     */
    public static final String GROUPS_TABLE = "groups";
    public static final String GROUPS_COLUMN_ID = "_id";
    public static final String GROUPS_COLUMN_NAME = "name";
    public static final String GROUPS_COLUMN_GROUP_ID = "group_id";
    
    /**
     * Purchase-history column names; this class builds no statement from them.
     */
    public static final String HISTORY_TABLE = "history";
    public static final String HISTORY_ORDER_ID_COL = "_id";
    public static final String HISTORY_PRODUCT_ID_COL = "productId";
    public static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    public static final String HISTORY_STATE_COL = "state";
    public static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

	public static final String TRACKS_TABLE = "tracks";
	public static final String TRACKS_COLUMN_ID = "_id";
	public static final String TRACKS_COLUMN_UNIT_ID = "unit_id";
	public static final String TRACKS_COLUMN_GID = "gid";
	/**
	 * The DATE constant maps to the column named timestamp, the same as in alerts.
	 */
	public static final String TRACKS_COLUMN_DATE = "timestamp";
	public static final String TRACKS_COLUMN_LON = "lon";
	public static final String TRACKS_COLUMN_LAT = "lat";
	public static final String TRACKS_COLUMN_SPEED = "speed";
	public static final String TRACKS_COLUMN_COURSE = "course";
	public static final String TRACKS_COLUMN_ADDRESS = "address";

	public static final String ALERTS_TABLE = "alerts";
	public static final String ALERTS_COLUMN_ID = "_id";
	public static final String ALERTS_COLUMN_UNIT_ID = "unit_id";
	public static final String ALERTS_COLUMN_SUBJECT = "subject";
	public static final String ALERTS_COLUMN_MESSAGE = "message";
	public static final String ALERTS_COLUMN_DATE = "timestamp";
	
	public static final String ROUTES_TABLE = "routes";
	public static final String ROUTES_COLUMN_ID = "_id";
	public static final String ROUTES_COLUMN_ROUTE_ID = "route_id";
	public static final String ROUTES_COLUMN_ROUTE_NAME = "route_name";
	public static final String ROUTES_COLUMN_ROUTE_COLOR = "route_color";
	public static final String ROUTES_COLUMN_ROUTE_LATSLONS = "route_latslons";
	public static final String ROUTES_COLUMN_ROUTE_LASTMOD = "route_lastmod";
	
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
    
    // Database version number. The constructor passes this integer to the
    // parent class constructor
	private static final int DATABASE_VERSION = 6;
		
	// Database creation sql statement
	private static final String DATABASE_CREATE_TRACKS = "CREATE TABLE "
			+ TRACKS_TABLE + "(" + TRACKS_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ TRACKS_COLUMN_UNIT_ID + " INTEGER NOT NULL , "
			+ TRACKS_COLUMN_GID + " INTEGER NOT NULL , "
			+ TRACKS_COLUMN_DATE + " INTEGER NOT NULL , "
			+ TRACKS_COLUMN_LON + " INTEGER NOT NULL , "
			+ TRACKS_COLUMN_LAT + " INTEGER NOT NULL , "
			+ TRACKS_COLUMN_SPEED + " INTEGER,"
			+ TRACKS_COLUMN_COURSE + " INTEGER,"
			+ TRACKS_COLUMN_ADDRESS + " TEXT)";

	/**
	 * Alerts require a unit and a timestamp; subject and message may be null.
	 */
	private static final String DATABASE_CREATE_ALERTS = "CREATE TABLE "
			+ ALERTS_TABLE + "("
			+ ALERTS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ ALERTS_COLUMN_UNIT_ID + " INTEGER NOT NULL, "
			+ ALERTS_COLUMN_SUBJECT + " TEXT, "
			+ ALERTS_COLUMN_MESSAGE + " TEXT, "
			+ ALERTS_COLUMN_DATE + " INTEGER NOT NULL)";

	/**
	 * route_id is UNIQUE, so inserting a second row with the same route id fails with a constraint
	 * error unless the insert uses a conflict strategy such as replace.
	 */
	private static final String DATABASE_CREATE_ROUTES = "CREATE TABLE "
			+ ROUTES_TABLE + "("
			+ ROUTES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ ROUTES_COLUMN_ROUTE_ID + " INTEGER NOT NULL UNIQUE, "
			+ ROUTES_COLUMN_ROUTE_NAME + " VARCHAR, "
			+ ROUTES_COLUMN_ROUTE_COLOR + " VARCHAR, "
			+ ROUTES_COLUMN_ROUTE_LATSLONS + " TEXT, "
			+ ROUTES_COLUMN_ROUTE_LASTMOD + " INTEGER NOT NULL)";

	/**
	 * stop_id is not unique, so one stop can appear in several rows, for example once per
	 * route_id; coordinates are REAL here, whereas tracks store lon and lat as INTEGER.
	 */
	private static final String DATABASE_CREATE_STOPS = "CREATE TABLE "
			+ STOPS_TABLE + "("
			+ STOPS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ STOPS_COLUMN_STOP_ID + " INTEGER NOT NULL, "
			+ STOPS_COLUMN_ROUTE_ID + " INTEGER NOT NULL, "
			+ STOPS_COLUMN_STOP_NUMBER + " INTEGER NOT NULL, "
			+ STOPS_COLUMN_STOP_NAME + " VARCHAR, "
			+ STOPS_COLUMN_STOP_LAT + " REAL NOT NULL, "
			+ STOPS_COLUMN_STOP_LON + " REAL NOT NULL, "
			+ STOPS_COLUMN_STOP_ADDRESS + " TEXT, "
			+ STOPS_COLUMN_STOP_DISPLAY_NAME + " VARCHAR)";

	/**
	 * Start and end times use NUMERIC affinity, so SQLite stores numeric-looking text as numbers.
	 */
	private static final String DATABASE_CREATE_SCHEDULES = "CREATE TABLE "
			+ SCHEDULES_TABLE + "("
			+ SCHEDULES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ SCHEDULES_COLUMN_ROUTE_ID + " INTEGER NOT NULL, "
			+ SCHEDULES_COLUMN_UNIT_ID + " INTEGER NOT NULL, "
			+ SCHEDULES_COLUMN_START_TIME + " NUMERIC, "
			+ SCHEDULES_COLUMN_END_TIME + " NUMERIC, "
			+ SCHEDULES_COLUMN_ACTIVE_DAYS + " VARCHAR, "
			+ SCHEDULES_COLUMN_IN_SERVICE + " INTEGER)";

	/**
	 * group_id is required but not unique.
	 */
	private static final String DATABASE_CREATE_GROUPS = "CREATE TABLE "
			+ GROUPS_TABLE + "("
			+ GROUPS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ GROUPS_COLUMN_GROUP_ID + " INTEGER NOT NULL, "
			+ GROUPS_COLUMN_NAME + " VARCHAR)";

	//Use Singleton Pattern
	private static MountainLineDBOpenHelper instance = null;
	
	
	/**
	 * Lazily creates the shared helper on the first call; the context from that first call is
	 * kept, and later calls ignore their argument.
	 */
	public static MountainLineDBOpenHelper getInstance(Context context){
		if (null == instance){
			instance = new MountainLineDBOpenHelper(context);
		}
		
		return instance;
	}	
	/**
	 * Public, so code that calls the constructor directly gets a separate helper rather than the
	 * shared one.
	 */
	public MountainLineDBOpenHelper(Context context) {
		super(context, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Parent tables are created first, in the same database.
		super.onCreate(db);
		
		// Each statement is a plain CREATE TABLE without IF NOT EXISTS, so it fails if the table
		// is already there.
		db.execSQL(DATABASE_CREATE_TRACKS);
		db.execSQL(DATABASE_CREATE_ALERTS);
		db.execSQL(DATABASE_CREATE_ROUTES);
		db.execSQL(DATABASE_CREATE_STOPS);
		db.execSQL(DATABASE_CREATE_SCHEDULES);
		db.execSQL(DATABASE_CREATE_GROUPS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change, for example from 5 to 6, takes this same path whatever the old
		// version was.
		Log.w(MountainLineDBOpenHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		
		super.onUpgrade(db, oldVersion, newVersion);
		
		// IF EXISTS lets the drops succeed even when an older schema lacks one of these tables.
		db.execSQL("DROP TABLE IF EXISTS " + TRACKS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + ALERTS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + ROUTES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + STOPS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SCHEDULES_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + GROUPS_TABLE);
		// The tables are recreated empty, so local tracks, alerts, routes, stops, schedules and
		// groups stay empty until they are filled again.
		db.execSQL(DATABASE_CREATE_TRACKS);
		db.execSQL(DATABASE_CREATE_ALERTS);
		db.execSQL(DATABASE_CREATE_ROUTES);
		db.execSQL(DATABASE_CREATE_STOPS);
		db.execSQL(DATABASE_CREATE_SCHEDULES);
		db.execSQL(DATABASE_CREATE_GROUPS);
	}

}
