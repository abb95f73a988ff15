/*
 * Caches transit data from a SOAP web service in local SQLite tables and loads it into static
 * lists on MountainLineApplication: vehicles, their GPS tracks and alerts, groups, routes,
 * schedules and stops. Entry points such as getLatest, initializeGroups, initializeRoutes,
 * initializeStops and the check*ForUpdates methods choose between reading the cached tables and
 * starting an AsyncTask. That task calls the service on a background thread, writes the rows in a
 * transaction, and then reloads the lists and announces them with a broadcast or a refresh() call
 * on the requesting activity. open() must run before any query or insert, because every method
 * works through the database field it sets. The requestor fields, the progress dialog and the
 * static listActivity are shared between the outer methods and the tasks' main-thread callbacks,
 * and several tasks cast callingContext to Activity.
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
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.zenvavel.base.model.Point;
import com.zenvavel.base.model.Route;
import com.zenvavel.base.model.Schedule;
import com.zenvavel.base.model.Stop2;
import com.zenvavel.base.model.Vehicle;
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

public class VehicleDataSource {
    /**
     * SOAP namespace for every request; each call's SOAP action is this value, a slash and the
     * method name, so gUList becomes the namespace followed by "/gUList". Some methods write the
     * same prefix out literally instead of using this constant.
     */
    private static final String NAMESPACE = "atti.cc";
    /**
     * Endpoint that every HttpTransportSE posts to. Where an expression is expected, URL means
     * this field; where a type is expected, as in GetVehicleAddressTask's new URL(...), it still
     * names java.net.URL.
     */
    private static final String URL = "http://m2.transit-api.example/mobileService1.asmx";
	
	/**
	 * Null until open() runs; every query, insert and delete dereferences it, and the synchronized
	 * blocks lock on this object.
	 */
	private SQLiteDatabase database;
    /**
     * Obtained through MySQLiteHelper.getInstance; close() closes this helper, after which the
     * database field still holds the old handle until open() is called again.
     */
    private MySQLiteHelper dbHelper;
    /**
     * The array order fixes the cursor indexes: cursorToVehicle reads index 0 as _id, 1 as
     * unit_id, 2 as group, 3 as the realtime flag and 4 as the name, so reordering this array
     * changes what each setter receives.
     */
    private String[] columnHeaders    = { "_id", "unit_id", "unit_group_id", "unit_is_realtime", "unit_name" };
    private String[] tracksColumnHeaders    = { "_id", "unit_id", "timestamp", "lon", "lat", "speed", "course" };
    /**
     * getAlerts reads index 2 as the timestamp, 3 as the subject and 4 as the message, and
     * getLastAlertDate reads index 2, so these positions must stay as they are.
     */
    private String[] alertsColumnHeaders    = { "_id", "unit_id", "timestamp", "subject", "message" };
    /**
     * getAllGroupsFromDb reads index 1 as the group id and index 2 as the name.
     */
    private String[] groupsColumnHeaders    = { "_id", "group_id", "name" };

    /**
     * The getAllRoutesFromDb methods read indexes 1 to 4 in this order as id, name, color and the
     * point string.
     */
    private String[] routeColumnHeaders    = { "_id", "route_id", "route_name", "route_color", "route_latslons"};
    /**
     * Index 8, display_name, is read only by getAllStopsFromDb0; getAllStopsFromDb stops at index
     * 7.
     */
    private String[] stopColumnHeaders    = { "_id", "stop_id", "route_id", "stop_number", "stop_name", "stop_lat", "stop_lon", "stop_address", "display_name"};
    /**
     * The getAllSchedulesFromDb methods read indexes 1 to 6 in this order, with start and end
     * times read as longs.
     */
    private String[] scheduleColumnHeaders    = { "_id", "route_id", "unit_id", "start_time", "end_time", "active_days", "in_service"};
    private static final String TAG = "VehicleDataSource";
    /**
     * Used for broadcasts, string resources, the Application object and the progress dialog;
     * GetVehiclesTask, CheckVehiclesForChange, GetGroupsTask, GetSchedulesTask, GetStopsTask and
     * validateContext cast it to Activity.
     */
    private Context callingContext;
    /**
     * Static, so one value is shared by every instance; getAllVehiclesFromFile calls dataReady()
     * on it, so it must be set before that method runs.
     */
    public static UnitListActivity listActivity;
    /**
     * Set by getVehicleLocation and getVehicleAddress and refreshed by their tasks' onPostExecute;
     * since there is one field, a task finishing after a newer request refreshes the newer
     * requestor.
     */
    public LiveActivity dataRequestor;
    /**
     * Set by getVehicleTracks and getVehicleAlerts; their tasks also take the Application from it
     * in doInBackground, so it must be non-null when those tasks start.
     */
    public ReportActivity reportRequestor;
    /**
     * Created in GetRoutesTask.onPreExecute, given messages by its onProgressUpdate and dismissed
     * in its onPostExecute.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * The constructor only obtains the helper; the database field stays null until the caller
     * calls open().
     */
    public VehicleDataSource(Context context) {
        dbHelper = MySQLiteHelper.getInstance(context);
        callingContext = context;
      }
    
    /**
     * Safe to call more than once; getAllVehiclesFromDb, getAllRoutesFromDb, GetVehiclesTask and
     * CheckVehiclesForChange call it again before touching the database.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
      }

      public void close() {
        dbHelper.close();
      }
      
      /**
       * Inserts the row and then reads it back by the generated _id. If the insert fails it
       * returns -1, the query "_id = -1" finds no row, moveToFirst is false and the method returns
       * null.
       */
      public Vehicle createVehicle(int unitId, int groupId, String unitName, int isRealtime) {
          ContentValues values = new ContentValues();
          values.put("unit_id", unitId);
          values.put("unit_group_id", groupId);
          values.put("unit_name", unitName);
          values.put("unit_is_realtime", isRealtime);
          long insertId = database.insert("vehicles", null, values);
          Cursor cursor = database.query("vehicles", columnHeaders, "_id = " + insertId, null, null, null, null);
          Vehicle newVehicle = cursor.moveToFirst() ? cursorToVehicle(cursor) : null;
          cursor.close();
          return newVehicle;
       }
      
      /**
       * Each row is pipe-separated as unit id, name, group id and realtime flag, so "12|Bus 4|3|1"
       * stores unit 12 named "Bus 4" in group 3 with flag 1. A row with too few fields or a
       * non-numeric id throws out of the loop; setTransactionSuccessful is then skipped,
       * endTransaction rolls back every row of the batch and the exception reaches the caller.
       */
      public void createVehiclesFromBatch(String[] units) {
    	  database.beginTransaction();
    	  try {
    	  for (String currentRow : units) {
    		  String[] rowFields = StringUtils.pipePattern.split(currentRow);
    		  ContentValues values = new ContentValues();
    		  values.put("unit_id", Integer.parseInt(rowFields[0]));
    		  values.put("unit_group_id", Integer.parseInt(rowFields[2]));
    		  values.put("unit_name", rowFields[1]);
    		  values.put("unit_is_realtime", Integer.parseInt(rowFields[3]));
    		  Log.d(TAG, rowFields[1]);
    		  database.insert("vehicles", null, values);
    		  values.clear();
    	  }
    	  // Reached only when every row parsed and inserted without throwing; marking success here
    	  // is what makes endTransaction commit instead of roll back.
    	  database.setTransactionSuccessful();
    	  } finally {
    	  database.endTransaction();
    	  }
    }
      
      // returns last gid for vehicle
      public int getLastGidForVehicle(int unitId) {
    	  // Sorted by gid ascending, so the last row holds the largest gid for the unit;
    	  // GetVehicleTrackTask sends that value so the service returns only newer points.
    	  String[] gIdColumnHeaders    = { "_id", "unit_id", "gid", "timestamp", "speed" };
    	  Cursor cursor = database.query("tracks", gIdColumnHeaders, "unit_id = " + unitId, null, null, null, "gid ASC");
    	  cursor.moveToLast();
    	  int lastgId;
          // moveToLast on an empty cursor leaves no row to read, so the count check returns 0
          // instead of reading index 2.
          if (cursor.getCount() > 0) {
        	  lastgId = cursor.getInt(2);
          } else {
        	  lastgId = 0;
          }
          cursor.close();
          return lastgId;
      }

      /**
       * Finds places where a unit stood still by walking its track rows in timestamp order and
       * measuring the gap to the previous row with a nonzero gid. With a configured duration of
       * 300 and timestamps 1000, 1100, 1600 and 1650, the step to 1600 gives a gap of 500, so one
       * stop is recorded at the 1100 row's position with stopDuration 500 and datestamp 1100; the
       * step to 1650 gives 50 and records nothing. The final row never becomes a stop, because no
       * later row measures its gap.
       */
      public Track[] getStops(int unitId, Context context) {
    	  String[] gIdColumnHeaders = { "_id", "unit_id", "gid", "lon", "lat", "timestamp", "speed", "address" };
    	  Cursor cursor = database.query("tracks", gIdColumnHeaders, "unit_id = " + unitId, null, null, null, "timestamp ASC");
    	  cursor.moveToFirst();
    	  ArrayList<Track> stops = new ArrayList<Track>();
    	  // temp variables used in the following while loop
    	  int lastUnitId = 0;
    	  int lastgId = 0;
    	  int lastStopDate = 0;
    	  int lastLat = 0;
    	  int lastLon = 0;
    	  int lastSpeed = 0;
    	  String lastAddress = "";
    	  // Minimum gap between consecutive timestamps that counts as a stop; the comparison is
    	  // inclusive, so a gap exactly equal to it qualifies.
    	  int configuredStopQualifier = MountainLineApplication.getConfiguredStopDuration();
    	  Log.d("getStops", "looking for stops...");
    	  int i = 0;
    	  while (!cursor.isAfterLast()) {
    		  // skip rows without a gid
    		  if (cursor.getInt(2) == 0) {
    			  // A row with gid 0 is skipped without updating the last values, so the next gap
    			  // is measured from the last row that had a gid and spans the skipped rows.
    			  cursor.moveToNext();
    		  }
    		  else {
    			  Track stopLocation;
    			  int stopDate = cursor.getInt(5);
    			  // lastStopDate is 0 for the first row with a gid, so this difference equals the
    			  // row's own timestamp there, and the lastStopDate check below keeps it from
    			  // counting as a stop.
    			  int stopDuration = stopDate - lastStopDate;
    			  
    			  // see if we have a stop
    			  if (stopDuration >= configuredStopQualifier && lastStopDate != 0) {
    				  // The stop is built from the previous row's values, not the current one: the
    				  // unit was at the previous point during the whole gap.
    				  stopLocation = new Track();
    				  stopLocation.unitId = lastUnitId;
    				  stopLocation.gid = lastgId;
    				  stopLocation.lat = lastLat;
    				  stopLocation.lon = lastLon;
    				  stopLocation.speed = lastSpeed;
    				  stopLocation.stopDuration = stopDuration;
    				  stopLocation.address = lastAddress;
    				  stopLocation.datestamp = lastStopDate;
    				  // add to the stop list
    				  stops.add(stopLocation);
    			  }
    			  // update the 'lastOBJ' values
				lastUnitId = cursor.getInt(1);
			    // Every row with a gid updates these values whether or not a stop was recorded, so
			    // each gap is measured between neighbouring rows.
			    lastgId = cursor.getInt(2);
				lastStopDate = cursor.getInt(5);
				lastLon = cursor.getInt(3);
				lastLat = cursor.getInt(4);
				lastSpeed = cursor.getInt(6);
				lastAddress = cursor.getString(7);
				// get next record from cursor
				cursor.moveToNext();
    		  }
    		  i++;
    	  }
    	  Log.d("getStops", "done getting stops...");
    	  cursor.close();
    	  // Stops come out in timestamp order, since they are appended while the cursor walks the
    	  // rows in ascending timestamp.
    	  Track[] qualifiedStops = stops.toArray(new Track[stops.size()]);
    	      return qualifiedStops;
      }
      
     
      /**
       * Inserts one track row outside any transaction and leaves the address column unset.
       */
      public void createTrack(int unitId, int gId, int timestamp, int lon, int lat,
              int speed, int course) {
		  ContentValues values = new ContentValues();
		  values.put("unit_id", unitId);
		  values.put("gid", gId);
		  values.put("timestamp", timestamp);
		  values.put("lon", lon);
		  values.put("lat", lat);
		  values.put("speed", speed);
		  values.put("course", course);
		  Log.d("adding track", Integer.toString(unitId) + " " + Integer.toString(speed));
		  database.insert("tracks", null, values);
      }
      
      
      //******** ROUTE-SCHEDULE-STOP PART *************
      private List<Route> getRoutes(Long sessionId) throws IOException, XmlPullParserException {
    	  // Calls the service's route list method with the given session id. If ensureSession
    	  // fails, the returned list is empty and no request is sent.
    	  String METHOD_NAME = "BA_gRt";
          String SOAP_ACTION = "atti.cc/" + METHOD_NAME;
          
          List<Route> routes = new ArrayList<Route>();
          
          if(MountainLineApplication.ensureSession()==false)
          {
            Log.i(TAG,"Trouble acquiring new session");
          }
          else
          {
	          SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	          request.addProperty("s", sessionId);
	
	          SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	                  SoapEnvelope.VER11);
	          // Sets ksoap2's dotNet flag, which changes how the request is encoded for .NET-style
	          // services; every call in this class sets it.
	          envelope.dotNet = true;
	          envelope.setOutputSoapObject(request);
	
	          HttpTransportSE aTransport = new HttpTransportSE(URL);
	          aTransport.call(SOAP_ACTION, envelope);
	
	          SoapObject response = (SoapObject) envelope.bodyIn;
	
	          String responseStr = response.getPropertyAsString("BA_gRtResult");
	          // A result of "-1" yields an empty list; any other result is split with
	          // bracketPattern and each piece goes to the Route string constructor, so one
	          // malformed piece can throw out of the method.
	          if (!responseStr.equals("-1")) {
	              String[] routeRows = StringUtils.bracketPattern.split(responseStr);
	              for (String routeRow : routeRows) {
	            	  routes.add(new Route(routeRow));
	              }
	          }
          }
          return routes;
      }
      
      private List<Schedule> getSchedules(Long sessionId) throws IOException, XmlPullParserException {
    	  // Same request pattern as getRoutes, reading the BA_gRtSchResult property and parsing
    	  // each piece with the Schedule string constructor.
    	  String METHOD_NAME = "BA_gRtSch";
          String SOAP_ACTION = "atti.cc/" + METHOD_NAME;
          
          List<Schedule> schedules = new ArrayList<Schedule>();
          
          if(MountainLineApplication.ensureSession()==false)
          {
            Log.i(TAG,"Trouble acquiring new session");
          }
          else
          {
	          SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	          request.addProperty("s", sessionId);
	
	          SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	                  SoapEnvelope.VER11);
	          envelope.dotNet = true;
	          envelope.setOutputSoapObject(request);
	
	          HttpTransportSE aTransport = new HttpTransportSE(URL);
	          aTransport.call(SOAP_ACTION, envelope);
	
	          SoapObject response = (SoapObject) envelope.bodyIn;
	
	          String responseStr = response.getPropertyAsString("BA_gRtSchResult");
	          if (!responseStr.equals("-1")) {
	              String[] scheduleRows = StringUtils.bracketPattern.split(responseStr);
	              for (String scheduleRow : scheduleRows) {
	            	  Schedule schedule = new Schedule(scheduleRow);
	            	  schedules.add(schedule);
	              }
	          }
          }
          return schedules;
      }
      
      private List<Stop2> getStops(Long sessionId) throws IOException, XmlPullParserException {
    	  // Overloads the track-based getStops(int, Context); this one fetches stop rows from the
    	  // service and parses each piece with the Stop2 string constructor.
    	  String METHOD_NAME = "BA_gRtS";
          String SOAP_ACTION = "atti.cc/" + METHOD_NAME;
          
          List<Stop2> stops = new ArrayList<Stop2>();
          
          if(MountainLineApplication.ensureSession()==false)
          {
            Log.i(TAG,"Trouble acquiring new session");
          }
          else
          {
	          SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	          request.addProperty("s", sessionId);
	
	          SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	                  SoapEnvelope.VER11);
	          envelope.dotNet = true;
	          envelope.setOutputSoapObject(request);
	
	          HttpTransportSE aTransport = new HttpTransportSE(URL);
	          aTransport.call(SOAP_ACTION, envelope);
	
	          SoapObject response = (SoapObject) envelope.bodyIn;
	
	          String responseStr = response.getPropertyAsString("BA_gRtSResult");
	          if (!responseStr.equals("-1")) {
	              String[] stopRows = StringUtils.bracketPattern.split(responseStr);
	              for (String stopRow : stopRows) {
	            	  stops.add(new Stop2(stopRow));
	              }
	          }
          }
          return stops;
      }
      
      private int getLastModified(Long sessionId, int tableId) throws IOException, XmlPullParserException {
    	  // Asks the service for the last modification value of one table; callers pass 32 for
    	  // routes, 33 for schedules and 34 for stops. Returns 0 without a request when
    	  // ensureSession fails.
    	  String METHOD_NAME = "GetLastModified";
          String SOAP_ACTION = "atti.cc/" + METHOD_NAME;
          int lastModified = 0;          
          
          if(MountainLineApplication.ensureSession()==false)
          {
            Log.i(TAG,"Trouble acquiring new session");
          }
          else
          {
	          SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	          request.addProperty("s", sessionId);
	          request.addProperty("tableId", tableId);
	
	          SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	                  SoapEnvelope.VER11);
	          envelope.dotNet = true;
	          envelope.setOutputSoapObject(request);
	
	          HttpTransportSE aTransport = new HttpTransportSE(URL);
	          aTransport.call(SOAP_ACTION, envelope);
	
	          SoapObject response = (SoapObject) envelope.bodyIn;
	
	          String responseStr = response.getPropertyAsString("GetLastModifiedResult");
	          // A non-numeric result makes parseInt throw NumberFormatException, which is
	          // unchecked and is not among the exceptions declared by this method.
	          lastModified = Integer.parseInt(responseStr);
          }
          return lastModified;
      }
      
      /**
       * Uses bound arguments for both ids and updates every row of that unit with that gid.
       */
      public void updateTrackAddress(int unitId, int gId, String address) {
          ContentValues values = new ContentValues();
          values.put("address", address);
          database.update("tracks", values, "unit_id=? AND gid=?", new String[] {Integer.toString(unitId), Integer.toString(gId)});
      }
      
      /**
       * Decodes a byte buffer of fixed 21-byte records that start after the first byte: per
       * record, the timestamp, longitude and latitude are 4-byte values at offsets 1, 5 and 9, the
       * speed is a 2-byte value at 13, the course is read at 15 and the gid is a 4-byte value at
       * 18.
       */
      public void createTracksFromBatch(int unitId, byte[] tracks) {
    	  // The first byte is not part of any record and a trailing partial record is ignored: a
    	  // 43-byte buffer gives (43 - 1) / 21 = 2 records, and a 20-byte buffer gives 0.
    	  int numOfLoops = (tracks.length - 1) / 21;
    	  Log.d("results returned", Integer.toString(tracks.length));
    	  Log.d("loops", Integer.toString(numOfLoops));
    	  try {
    	  database.beginTransaction();
          ContentValues values = new ContentValues();
    	  for (int i = 0; i < numOfLoops; i++) {
    		  Integer timestamp = (BitConverter.toInt32(tracks, i*21 + 1));
    		  Integer lon = (BitConverter.toInt32(tracks, i*21 + 5));
    		  Integer lat = (BitConverter.toInt32(tracks, i*21 + 9));
    		  // The raw value is divided by 100, multiplied by 1.15 and truncated: a raw 1000
    		  // gives 10.0 * 1.15 = 11.5, stored as 11.
    		  Integer speed = (int) (BitConverter.toInt16(tracks, i*21 + 13) / 100.0 * 1.15);
    		  Integer course = (BitConverter.toInt(tracks, i*21 + 15));
    		  Integer gid = (BitConverter.toInt32(tracks, i*21 + 18));
    	      values.put("unit_id", unitId);
    	      values.put("gid", gid);
    	      values.put("timestamp", timestamp);
    	      values.put("lon", lon);
    	      values.put("lat", lat);
    	      values.put("speed", speed);
    	      values.put("course", course);
    	      // Every track starts with an empty address, which updateTrackAddress fills in later
    	      // by unit id and gid.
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
      }
      
      /**
       * Each row is pipe-separated as timestamp, message, subject, in that order, so the message
       * is field 1 and the subject field 2. A non-numeric timestamp throws out of the loop and
       * rolls back every alert of the batch.
       */
      public void createAlertsFromBatch(int unitId, String[] alerts) {
    	  Log.d("results returned", Integer.toString(alerts.length));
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
    	  
      }
      
      public Alert[] getAlerts(int unitId, Context theContext) {
    	  Log.d("getting alerts from db", "running query...");
    	  // Ascending order puts the newest alerts at the end, which is the part the position
    	  // check below keeps.
    	  Cursor cursor = database.query("alerts", alertsColumnHeaders, "unit_id = " + unitId, null, null, null, "timestamp ASC");
    	  ArrayList<Alert> alerts = new ArrayList<Alert>();
    	  // make sure we don't display too many alerts
    	  int numOfRows = cursor.getCount();
    	  // Keeps only the five newest: with 8 rows the cursor starts at position 3 and the loop
    	  // reads positions 3 to 7; with 3 rows it starts at the first row and reads all three.
    	  if (numOfRows > 5)
    		  cursor.moveToPosition(numOfRows - 5);
    	  else
    	      cursor.moveToFirst();
    	  while (!cursor.isAfterLast()) {
    		  Alert alert = new Alert();
    		  alert.datestamp = cursor.getInt(2);
			  alert.subject = cursor.getString(3);
			  alert.message = cursor.getString(4);
			  alerts.add(alert);
			  cursor.moveToNext();
    	  }
    	  cursor.close();
    	  return alerts.toArray(new Alert[alerts.size()]);
      }
      
      /**
       * Sorted newest first, so the first row holds the latest timestamp; -1 means the unit has no
       * stored alerts, which GetVehicleAlertsTask turns into a request starting at today's zero.
       */
      public int getLastAlertDate(int unitId) {
    	  Cursor cursor = database.query("alerts", alertsColumnHeaders, "unit_id = " + unitId, null, null, null,"timestamp DESC");
    	  // default value
    	  int lastDate = -1;
          try {
              if (cursor.getCount() != 0) {
            	  cursor.moveToFirst();
                  lastDate = cursor.getInt(2);
              }
      	  } finally {
          cursor.close();
      	  }
          return lastDate;
      }
      

      
      
      /**
       * Inserts one route in its own transaction and returns its row id, or -1 when the route is
       * null or the insert fails.
       */
      public long insertRouteFromBatch(Route route) {
  		long rowId = -1;
  		if (route != null) {
  			database.beginTransaction();
  			  try {
  				    ContentValues rowContent = new ContentValues();
	  				rowContent.put("route_id", route.getId());
	  				rowContent.put("route_name", route.getName());
	  				rowContent.put("route_color", route.getColor());
	  				rowContent.put("route_latslons", route.getPointsInString()); 
	  				// Stores route_lastmod as well, which createRoutesFromBatch does not write.
	  				rowContent.put("route_lastmod", route.getLastModified());
					rowId = database.insert("routes", null, rowContent);
	
	
					database.setTransactionSuccessful();
  			  } finally {
  			  database.endTransaction();
  			  }
  		}
  		return rowId;
      }
      
      /**
       * Returns null for a null or empty list; otherwise the array matches the list by position,
       * and an entry is -1 where that route's insert failed.
       */
      public long[] insertRoutesFromBatch(List<Route> routes) {
    	  	long[] rowIds = null;
  			if (routes != null && !routes.isEmpty()) {
  				rowIds = new long[routes.size()];
  			
  				database.beginTransaction();
  			  try {
  				  for (int i = 0; i < routes.size(); i++) {
						Route route = routes.get(i);
  						
						ContentValues rowContent = new ContentValues();
		  				rowContent.put("route_id", route.getId());
		  				rowContent.put("route_name", route.getName());
		  				rowContent.put("route_color", route.getColor());
		  				rowContent.put("route_latslons", route.getPointsInString());
		  				rowContent.put("route_lastmod", route.getLastModified());
						long rowId = database.insert("routes", null, rowContent);
						rowIds[i] = rowId;
  					}
  				  database.setTransactionSuccessful();

  			  } finally {
  			  database.endTransaction();
  			  }
  			}
  		return rowIds;
      }
      
      /**
       * Clears the routes table before the transaction begins, so the delete is already committed
       * if the inserts later roll back. Returns the number of inserts that did not return -1.
       */
      public int createRoutesFromBatch(String[] routeRows) {
    	  deleteAllRoutes();
    	  int rowCount = 0;
    	  
    	  database.beginTransaction();
    	  try {
    		  ContentValues rowContent = new ContentValues();
    	  
	    	  for (String routeRow : routeRows) {
	    		  Route route = new Route(routeRow);
	    		  rowContent.put("route_id", route.getId());
	    		  rowContent.put("route_name", route.getName());
	    		  rowContent.put("route_color", route.getColor());
	    		  rowContent.put("route_latslons", route.getPointsInString());
	    		  if (database.insert("routes", null, rowContent) != -1) {
	    			  rowCount++;
	    		  }
	    		  
	      		  rowContent.clear();
	    	  }
	    	  database.setTransactionSuccessful();
    	  } finally {
    		  database.endTransaction();
    	  }
    	  
    	  return rowCount;
      }
      
      /**
       * Clears the schedules table outside the transaction, then inserts each parsed row and
       * counts successful inserts; a row the Schedule constructor cannot parse throws and rolls
       * back the whole batch.
       */
      public int createSchedulesFromBatch(String[] scheduleRows) {
    	  deleteAllSchedules();
    	  int rowCount = 0;
    	  
    	  database.beginTransaction();
    	  try {
    		  ContentValues rowContent = new ContentValues();
    	  for (String scheduleRow : scheduleRows) {
    		  Schedule schedule = new Schedule(scheduleRow);
    		  rowContent.put("route_id", schedule.getRouteId());
    		  rowContent.put("unit_id", schedule.getUnitId());
    		  rowContent.put("start_time", schedule.getStartTime());
    		  rowContent.put("end_time", schedule.getEndTime());
    		  rowContent.put("active_days", schedule.getActiveDays());
    		  rowContent.put("in_service", schedule.getInService());
    		  if (database.insert("schedules", null, rowContent) != -1) {
    			  rowCount++;
    		  }
    		  
      		  rowContent.clear();
    	  }
    	  database.setTransactionSuccessful();
    	  } finally {
    		  database.endTransaction();
    	  }
    	  
    	  return rowCount;
      }
      
      /**
       * Each call runs in its own transaction, so GetSchedulesTask commits schedule by schedule. A
       * null schedule commits an empty transaction and returns true; a failed insert returns false
       * before setTransactionSuccessful, so endTransaction rolls it back.
       */
      private boolean createSchedule(Schedule schedule) { 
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
	    		  if (database.insert("schedules", null, rowContent) == -1) {
	    			  return false;
	    		  }
    		  }
    	  database.setTransactionSuccessful();
    	  } finally {
        	  database.endTransaction();
    	  }
    	  return true;
      }
      
      /**
       * Same single-row transaction pattern as createSchedule: null returns true, a failed insert
       * returns false. display_name is not written here, unlike insertStopsFromBatch.
       */
      private boolean createStop(Stop2 stop) { 
    	  database.beginTransaction();
    	  try {
    		  ContentValues rowContent = new ContentValues();
    		  if (stop != null) {
	    		  rowContent.put("stop_id", stop.getId());
	    		  rowContent.put("route_id", stop.getRouteId());
	    		  rowContent.put("stop_number", stop.getStopNumber());
	    		  rowContent.put("stop_name", stop.getName());
	    		  
	    		  rowContent.put("stop_lat", stop.getPoint().getLatitude());
	    		  rowContent.put("stop_lon", stop.getPoint().getLongitude());
	    		  
	    		  rowContent.put("stop_address", stop.getAddress());
	    		  if (database.insert("stops", null, rowContent) == -1) {
	    			  return false;
	    		  }
    		  }

    	  database.setTransactionSuccessful();
    	  } finally {
        	  database.endTransaction();
    	  }
    	  return true;
      }
      
      /**
       * Clears the stops table outside the transaction, then inserts each parsed stop;
       * display_name is not written here either.
       */
      public int createStopsFromBatch(String[] stopRows) {
    	  deleteAllStops();
    	  int rowCount = 0;
    	  
    	  database.beginTransaction();
    	  try {
    		  ContentValues rowContent = new ContentValues();
    	  for (String stopRow : stopRows) {
    		  Stop2 stop = new Stop2(stopRow);
    		  rowContent.put("stop_id", stop.getId());
    		  rowContent.put("route_id", stop.getRouteId());
    		  rowContent.put("stop_number", stop.getStopNumber());
    		  rowContent.put("stop_name", stop.getName());
    		  
    		  rowContent.put("stop_lat", stop.getPoint().getLatitude());
    		  rowContent.put("stop_lon", stop.getPoint().getLongitude());
    		  
    		  rowContent.put("stop_address", stop.getAddress());
    		  if (database.insert("stops", null, rowContent) != -1) {
    			  rowCount++;
    		  }
    		  
      		  rowContent.clear();
    	  }
    	  database.setTransactionSuccessful();
    	  } finally {
    		  database.endTransaction();
    	  }
    	  
    	  return rowCount;
      }
      
      /**
       * Rows are split with the regex "\\|", which escapes the pipe because split treats its
       * argument as a regular expression; field 0 is the group id and field 1 the name. The table
       * is cleared first, and the returned count is what GetGroupsTask hands to its onPostExecute.
       */
      public int createGroupsFromBatch(String[] units) {
    	  deleteAllGroups();
    	  int numOfGroups = 0;
    	  
    	  database.beginTransaction();
    	  try {
    		  ContentValues values = new ContentValues();
    	  for (String currentRow : units) {
    		  String[] rowFields = currentRow.split("\\|");
    		  values.put("group_id", Integer.parseInt(rowFields[0]));
    		  values.put("name", rowFields[1]);
    		  Log.d("Adding Group", rowFields[1]);
    		  if (database.insert("groups", null, values) != -1) {
    			  numOfGroups++;
    		  }
    		  
      		  values.clear();
    	  }
    	  database.setTransactionSuccessful();
    	  } finally {
    		  database.endTransaction();
    	  }
    	  
    	  return numOfGroups;
      }
      
      /**
       * A null where clause deletes every row of groups.
       */
      public void deleteAllGroups() {
          synchronized(database) {
          	  database.delete("groups",null, null);
          }
      }
      
      /**
       * Passing "1" as the where clause deletes every row and still returns the number removed,
       * which is logged.
       */
      public void deleteAllRoutes() {
          synchronized(database) {
        	  int affectedRowCount = database.delete("routes", "1", null);
        	  Log.i(TAG, affectedRowCount + " deleted from routes table");
          }
      }
      
      public void deleteAllStops() {
          synchronized(database) {
        	  int affectedRowCount = database.delete("stops", "1", null);
        	  Log.i(TAG, affectedRowCount + " deleted from stops table");
          }
      }
      
      public void deleteAllSchedules() {
          synchronized(database) {
        	  int affectedRowCount = database.delete("schedules", "1", null);
        	  Log.i(TAG, affectedRowCount + " deleted from schedules table");
          }
      }

      
      
      /**
       * Deletes by the local _id set by cursorToVehicle, not by unit_id.
       */
      public void deleteVehicle(Vehicle vehicle) {
        long id = vehicle.getId();
        System.out.println("vehicle deleted with id: " + id);
        Log.d("VehicleDataSource delete", Long.toString(id));
        synchronized(database) {
        	database.delete("vehicles", "_id = " + id, null);
        }
      }
      
      public void deleteAllVehicles() {
          synchronized(database) {
          	  database.delete("vehicles",null, null);
          }
      }
      
      
      // GETS VEHICLES -------------------------------------
      public void getLatest(Context c) {
      	// Decides between the cache and the service: an empty vehicles table starts a download,
      	// otherwise the list is filled from the table.
      	Cursor cursor = database.query("vehicles", columnHeaders, null, null, null, null, null);
      	// Refresh data from the web if db is empty
    	if (cursor != null && cursor.getCount() == 0) {
      		cursor.close();
      		// GetVehiclesTask inserts the downloaded rows and then calls getAllVehiclesFromDb,
      		// which fills vehicleList and broadcasts VEHICLES_READY_ACTION.
      		new GetVehiclesTask().execute(MountainLineApplication.sessionId);
      	} else {
      		cursor.close();
      		// Loads the cached rows synchronously with no broadcast, so the caller can read
      		// vehicleList as soon as this returns.
      		getAllVehiclesFromDb0();
      	}
      }
      
      /**
       * Starts a route, schedule and stop download only when the map is null, passing false so no
       * progress messages are published; a non-null map leaves everything unchanged.
       */
      public void getLatestRoutes(Map<Integer, Long> tableIdsMap) {
    	  if (tableIdsMap == null) {
    		  new GetRoutesTask().execute(false);
    	  }
    }
      
      public void checkVehiclesForUpdates() {
          // CheckVehiclesForChange compares the server's vehicle list date with the stored one and
          // either reloads from the table or clears and refetches.
          new CheckVehiclesForChange().execute(MountainLineApplication.sessionId);
      }
      
      /**
       * Writes vehicleList with Java serialization to the app-private file "vehicle_data"; a
       * non-serializable element raises an IOException, which is printed and leaves the file
       * incomplete.
       */
      public void saveAllVehiclesToFile(Context c) {
    	  try {
			FileOutputStream fos = c.openFileOutput("vehicle_data", Context.MODE_PRIVATE);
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
    	  try
    	  {
            FileInputStream fis = c.openFileInput("vehicle_data");
            ObjectInputStream iStream = new ObjectInputStream(fis);
            Log.d("getting a unit from file: ", "got one!");
            try {
				MountainLineApplication.vehicleList = (ArrayList<Vehicle>) iStream.readObject();
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
            Log.d("getting a unit from file", "done getting");
            iStream.close();
    	  }
    	  catch (IOException e)
    	  {
    		  Log.d("File retreival error: ", "Problem getting file, reverting to getLatest()");
    		  getLatest(c);
    	  }
    	  listActivity.dataReady();
      }

      /**
       * Fills vehicleList from the table without calling open() or broadcasting; the list is
       * cleared first, so an empty table leaves it empty.
       */
      public void getAllVehiclesFromDb0(){
      	Log.d("getting a unit from db", "running query...");
      	Cursor cursor = database.query("vehicles", columnHeaders, null, null, null, null, null);
      	// Loop over cursor from db, adding each record individually
      	MountainLineApplication.vehicleList.clear();
      	try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
              Vehicle vehicle = cursorToVehicle(cursor);
              MountainLineApplication.vehicleList.add(vehicle);
              cursor.moveToNext();
            }
      	} finally {
            cursor.close();
      	}
      }
      
      /**
       * Same load as getAllVehiclesFromDb0 but opens the database itself and broadcasts
       * VEHICLES_READY_ACTION afterwards; the task callbacks use this variant.
       */
      public void getAllVehiclesFromDb() {
    	  Log.d(TAG, "running query...");
    	  open();
    	  Cursor cursor = database.query("vehicles", columnHeaders, null, null, null, null, null);
    	  // Loop over cursor from db, adding each record individually
    	  MountainLineApplication.vehicleList.clear();
    	  
    	  try {
    		  cursor.moveToFirst();
    		  while (!cursor.isAfterLast()) {
    	    	  Vehicle vehicle = cursorToVehicle(cursor);
    			  MountainLineApplication.vehicleList.add(vehicle);
    	    	  cursor.moveToNext();
    	      }
    	  } finally {
    		  cursor.close();
    	  }
    	 Intent unitsReadyIntent = new Intent();
         unitsReadyIntent.setAction(MountainLineApplication.VEHICLES_READY_ACTION);
         callingContext.sendBroadcast(unitsReadyIntent, null);
    	  
      }

      /**
       * Reads columns by position, so it depends on the order of columnHeaders.
       */
      private Vehicle cursorToVehicle(Cursor cursor) {
        Vehicle vehicle = new Vehicle();
        vehicle.setId(cursor.getLong(0));
        vehicle.setUnitId(cursor.getInt(1));
        vehicle.setUnitGroupId(cursor.getInt(2));
        vehicle.setIsRealtime(cursor.getInt(3));
        vehicle.setUnitName(cursor.getString(4));
        return vehicle;
      }

      // GROUP LOGIC ------------------------------
      public void initializeGroups(Context c) {
    	  // get all record from the db first
   	      Cursor cursor = database.query("groups", groupsColumnHeaders, null, null, null, null, null);
    	  
    	  // Groups are refreshed when the table is empty or the stored group-list date is not
    	  // today's zero; GetGroupsTask stores today's zero, so after one download, later calls on
    	  // the same day read the table.
    	  int today = ZENVAVELTime.getTodayZero();
       	  int lastGroupListUpdateCheck = ((MountainLineApplication) c.getApplicationContext()).getGroupListLastUpdateDate();
       	  // Refresh data from the web if db is empty or update is old
       	  if ((cursor == null || cursor.getCount() == 0) || lastGroupListUpdateCheck != today) {
       		  cursor.close();
       		  new GetGroupsTask().execute(MountainLineApplication.sessionId);
       	  } else {
       		  cursor.close();
       		  getAllGroupsFromDb();
       	  }
          
      }
      
      /**
       * Always starts a full route, schedule and stop download with no cache check; showProgress
       * only controls whether messages are published, and the dialog is shown either way.
       */
      public void initializeRoutes(Context c, boolean showProgress) {

    	   new GetRoutesTask().execute(showProgress);

      }
      
      public void initializeStops(Context c) {
       	  Cursor cursor = database.query("stops", stopColumnHeaders, null, null, null, null, null);
           long lastStopListUpdateCheck = ((MountainLineApplication) c.getApplicationContext()).getStopListLastUpdateDate();
           // The difference is divided by 3600 in integer arithmetic before the float conversion:
           // a difference of 18000 gives 5, which is above 4 and triggers a download, while 17999
           // gives 4 and reads the table.
           float numOfHours = (ZENVAVELTime.getTodayZero() - lastStopListUpdateCheck) / 3600;
           // Refresh data from the web if db is empty or update is old
           if ((cursor == null || cursor.getCount() == 0) || numOfHours > 4) {
       		   cursor.close();
       		   new GetStopsTask().execute(MountainLineApplication.sessionId);
       	   } else {
       		   cursor.close();
       		   getAllStopsFromDb0();
       	   }
          
      }

      /**
       * Fills groupList from the table and broadcasts GROUPS_READY_ACTION; an empty table starts
       * GetGroupsTask instead, which calls back here only when it inserted at least one group, so
       * an empty download does not loop.
       */
      public void getAllGroupsFromDb() {
          	Log.d("getting groups from db", "running query...");
          	Cursor cursor = database.query("groups", groupsColumnHeaders, null, null, null, null, null);
          	
          	if (cursor != null && cursor.getCount() > 0 ) {
              	// Loop over cursor from db, adding each record individually
              	MountainLineApplication.groupList.clear();
              	
              	try {
        	    	  cursor.moveToFirst();
                  while (!cursor.isAfterLast()) {
                    Group group = new Group();
                    group.groupId = cursor.getInt(1);
                    group.name = cursor.getString(2);
                    MountainLineApplication.groupList.add(group);
                    cursor.moveToNext();
                  }
              	} finally {
                cursor.close();
              	}
              	
      			Intent groupsReadyIntent = new Intent();
      			groupsReadyIntent.setAction(MountainLineApplication.GROUPS_READY_ACTION);
      			callingContext.sendBroadcast(groupsReadyIntent, null);
          	} else {
          		new GetGroupsTask().execute(MountainLineApplication.sessionId);
          		cursor.close();
          	}
      }
      
      public void getAllRoutesFromDb0() {
      	  	// The cursor starts before the first row, so moveToNext both reaches the first row and
      	  	// ends the loop; an empty table leaves routeList empty.
      	  	Cursor cursor = database.query("routes", routeColumnHeaders, null, null, null, null, null);
          	MountainLineApplication.routeList.clear();
          	
          	try {
          		while (cursor.moveToNext()) {
	                Route route = new Route();
	                route.setId(cursor.getString(1));
	                route.setName(cursor.getString(2));
	                route.setColor(cursor.getString(3));
	                route.setPoints(cursor.getString(4));
	                MountainLineApplication.routeList.add(route);
          		}
          	} finally {
          		cursor.close();
          	}
      	 
      } 
      
      public void getAllRoutesFromDb() {
    	  // Opens the database itself and broadcasts ROUTES_READY_ACTION after filling routeList;
    	  // GetRoutesTask.onPostExecute relies on this.
    	  open();
    	  	Cursor cursor = database.query("routes", routeColumnHeaders, null, null, null, null, null);
        	MountainLineApplication.routeList.clear();
        	
        	try {
        		while (cursor.moveToNext()) {
	                Route route = new Route();
	                route.setId(cursor.getString(1));
	                route.setName(cursor.getString(2));
	                route.setColor(cursor.getString(3));
	                route.setPoints(cursor.getString(4));
	                MountainLineApplication.routeList.add(route);
        	    }
        	} finally {
        		cursor.close();
        	}
        	
      		Intent routesReadyIntent = new Intent();
      		routesReadyIntent.setAction(MountainLineApplication.ROUTES_READY_ACTION);
      		callingContext.sendBroadcast(routesReadyIntent, null);
      }
      
      public void getAllStopsFromDb0() {
    	  	// Builds each Point from stop_lat and stop_lon in that order and, unlike
    	  	// getAllStopsFromDb, also reads display_name into the stop's display number.
    	  	Cursor cursor = database.query("stops", stopColumnHeaders, null, null, null, null, null);
          	MountainLineApplication.stopList.clear();
          	try {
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
          		
          	} finally {
          			cursor.close();
          	}
      		
      }
      
      public void getAllStopsFromDb() {
    	  	Log.d(TAG, "getAllStopsFromDb:running query...");
      	  	// On an empty table it starts GetStopsTask and leaves stopList as it was; otherwise it
      	  	// replaces stopList and broadcasts STOPS_READY_ACTION.
      	  	Cursor cursor = database.query("stops", stopColumnHeaders, null, null, null, null, null);
      	  	
      	  	if (cursor != null && cursor.getCount() > 0) {              	
                MountainLineApplication.stopList.clear();
                
                try {
	          	  	while (cursor.moveToNext()) {
		                Stop2 stop = new Stop2();
		                stop.setId(cursor.getString(1));
		                stop.setRouteId(cursor.getInt(2));
		                stop.setStopNumber(cursor.getInt(3));
		                stop.setName(cursor.getString(4));
		                
		                Point point = new Point(cursor.getDouble(5), cursor.getDouble(6));
		                stop.setPoint(point);
		                
		                stop.setAddress(cursor.getString(7));
		              
		                MountainLineApplication.stopList.add(stop);
	          	  	}
                } finally {
                	cursor.close();
                }
                
            	Intent stopsReadyIntent = new Intent();
    			stopsReadyIntent.setAction(MountainLineApplication.STOPS_READY_ACTION);
    			callingContext.sendBroadcast(stopsReadyIntent);
          	} else {
          		new GetStopsTask().execute(MountainLineApplication.sessionId);
          		cursor.close();
          	}
          
      } 
 
      public void getAllSchedulesFromDb0() {
    	  	// Fills scheduleList without broadcasting; start and end times are read as longs.
    	  	Cursor cursor = database.query("schedules", scheduleColumnHeaders, null, null, null, null, null);
          	MountainLineApplication.scheduleList.clear();
          	try {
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
          	} finally {
          		cursor.close();
          	}
      } 
      
      public void getAllSchedulesFromDb() {
    	    Log.d(TAG, "getAllSchedulesFromDb:running query...");
    	    // Same load as getAllSchedulesFromDb0, followed by a SCHEDULES_READY_ACTION broadcast.
    	    Cursor cursor = database.query("schedules", scheduleColumnHeaders, null, null, null, null, null);
          	// Loop over cursor from db, adding each record individually
          	MountainLineApplication.scheduleList.clear();
          	
          	try {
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
          	} finally {
          			cursor.close();
          	}
    	  	
          	Intent schedulesReadyIntent = new Intent();
          	schedulesReadyIntent.setAction(MountainLineApplication.SCHEDULES_READY_ACTION);
          	callingContext.sendBroadcast(schedulesReadyIntent);
      }

      
      // GETS VEHICLE LIVE LOCATION FROM MOBILE WEB SERVICE ----------
      public void getVehicleLocation(LiveActivity requestor, int... unitIndex)
      {
    	  // The values are indexes into vehicleList, boxed because AsyncTask.execute takes Integer
    	  // varargs.
    	  Integer[] convertedIndexes = new Integer[unitIndex.length];
    	  for(int i=0; i<unitIndex.length;i++) {
    		  convertedIndexes[i]=unitIndex[i];
    	  }
    	  new GetVehicleLocations().execute(convertedIndexes);
    	  // Assigned after execute, yet onPostExecute runs later on the main thread, so the
    	  // refresh still reaches this requestor.
    	  dataRequestor = requestor;
      }
      
      // GETS VEHICLE TRACKS FROM MOBILE WEB SERVICE ----------
      public void getVehicleTracks(ReportActivity requestor, int... unitIndex)
      {
    	  // Only the first value is used, and the task sends it as the unit id to the service and
    	  // to the track queries.
    	  new GetVehicleTrackTask().execute(unitIndex[0]);
    	  reportRequestor = requestor;
      }
      
      // GETS VEHICLE ADDRESS FROM REVERSE GEOCODING ----------
      public void getVehicleAddress(LiveActivity requestor, int unitIndex)
      {
    	  // The index selects the vehicle in vehicleList whose coordinates are reverse-geocoded.
    	  new GetVehicleAddressTask().execute(unitIndex);
    	  dataRequestor = requestor;
      }
      
      public void getVehicleAlerts(ReportActivity requestor, int... unitIndex)
      {
    	  // Only the first value is used, as the unit id for the alert request and the stored
    	  // alerts.
    	  new GetVehicleAlertsTask().execute(unitIndex[0]);
    	  reportRequestor = requestor;
      }
      
      public void checkRoutesForUpdates() {
    	    // The result arrives as a ROUTES_CHECK_READY_ACTION broadcast carrying whether any
    	    // table changed.
    	    new CheckRoutesForChange().execute(MountainLineApplication.sessionId);
      }
      
      // ASYNC TASKS IMPLEMENTED HERE----------------------------------

      private class GetLatestRoutesTask extends AsyncTask<Long, Void, Void> {
      	
        /**
         * doInBackground does no work and returns null, so running this task has no effect.
         */
        @Override
        protected Void doInBackground(Long... sessionIds) {
        	return null;
        }

      }
      
      private class GetLatestRoutesTaskOld extends AsyncTask<Map<Integer,Long>, Void, Void> {
      	
      	private static final String TAG = "GetLatestRoutesTask";

      	@Override
      	protected Void doInBackground(Map<Integer,Long>... tableIdsMaps) {
      		// Fetches each of the routes, schedules and stops tables whose key is present in the
      		// first map and stores a non-empty result in the matching static list.
      		Log.d(TAG, "attempting to get latest Routes...");
      		MountainLineApplication myApplication = (MountainLineApplication) callingContext.getApplicationContext();
      		
      		if (MountainLineApplication.ensureSession()==false) {
      			Log.i(TAG,"Trouble acquiring new session");
      		} else if (tableIdsMaps != null){
      			Map<Integer,Long> tableIdsMap = tableIdsMaps[0];
      			
      			if (tableIdsMap != null && !tableIdsMap.isEmpty()) {
          			try {
          				
          				// fetch the most recent data for routes
          				if (tableIdsMap.containsKey("32")) {
          					List<Route> latestRoutes = getRoutes(MountainLineApplication.sessionId);
          					myApplication.setRouteListLastUpdateDate(tableIdsMap.get("32").intValue());
          					if (!latestRoutes.isEmpty()) {
          						MountainLineApplication.routeList = latestRoutes;
          					}
          		    	} 
          				
          				// fetch the most recent data for schedules
          				if (tableIdsMap.containsKey("33")) {
          					List<Schedule> latestSchedules = getSchedules(MountainLineApplication.sessionId);
          					myApplication.setRouteListLastUpdateDate(tableIdsMap.get("33").intValue());
          					if (!latestSchedules.isEmpty()) {
          						MountainLineApplication.scheduleList = latestSchedules;
          					}
          		    	}
          				
          				// fetch the most recent data for stops
          				if (tableIdsMap.containsKey("34")) {
          					List<Stop2> latestStops = getStops(MountainLineApplication.sessionId);
          					myApplication.setRouteListLastUpdateDate(tableIdsMap.get("34").intValue());
          					if (latestStops.isEmpty()) {
          						MountainLineApplication.stopList = latestStops;
          					}
          		    	}
          			} catch (IOException ioe) {
          				Log.e(TAG, ioe.getMessage());
          			} catch (XmlPullParserException xmlpe) {
          				Log.e(TAG, xmlpe.getMessage());
          			}
          			// Records the time of the last service call; it is set only when a non-empty
          			// map was given.
          			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
          		}
      		}
      		return null;
      	}
      			
      	@Override
      	protected void onPostExecute(Void result) {
      		// Broadcasts ROUTES_READY_ACTION whatever the fetch produced, including when the
      		// session could not be obtained.
      		Intent routesReadyIntent = new Intent(MountainLineApplication.ROUTES_READY_ACTION);
            callingContext.sendBroadcast(routesReadyIntent, null);
      	}
      	
      	/**
      	 * Same request as the outer getLastModified; inside this task, calls resolve to this copy.
      	 */
      	private int getLastModified(Long sessionId, int tableId) throws IOException, XmlPullParserException {
      		String METHOD_NAME = "GetLastModified";
      		String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
      		int lastModified = 0;          
      		
      		if(MountainLineApplication.ensureSession()==false)
      		{
      		  Log.i(TAG,"Trouble acquiring new session");
      		}
      		else
      		{
      			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      			request.addProperty("s", sessionId);
      			request.addProperty("tableId", tableId);

      			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
      					SoapEnvelope.VER11);
      			envelope.dotNet = true;
      			envelope.setOutputSoapObject(request);

      			HttpTransportSE aTransport = new HttpTransportSE(URL);
      			aTransport.call(SOAP_ACTION, envelope);

      			SoapObject response = (SoapObject) envelope.bodyIn;

      			String responseStr = response.getPropertyAsString("GetLastModifiedResult");
      			lastModified = Integer.parseInt(responseStr);
      		}
      		return lastModified;
      	}
      	
      	/**
      	 * Updates a single route in the database
      	 */
      	private int updateRoute(Route route) {
      		// Updates the row whose route_id matches the route's id, with the id concatenated into
      		// the where clause; returns -1 for a null route, otherwise the count from update.
      		int affectedRows = -1;
      		if (route != null) {
      			database.beginTransaction();
      			try {
      				ContentValues values = new ContentValues();
      				values.put("route_id", route.getId());
      				values.put("route_name", route.getName());
      				values.put("route_color", route.getColor());
      				values.put("route_latslons", route.getPointsInString()); 
      				values.put("route_lastmod", route.getLastModified());
      				
      				affectedRows = database.update("routes", values, "route_id=" + route.getId(), null);

      			}
      			finally {
      		    	  database.endTransaction();
      			 }
      		}
				
      		return affectedRows;
      	}
      	
      	/**
      	 * Deletes a single route in the database
      	 */
      	private int deleteRoute(Route route) {
      		
      		database.beginTransaction();
      		
      		try {
      			synchronized(database) {
      				// The id is concatenated into the where clause; the returned value is the
      				// number of rows delete reports.
      				return database.delete("routes","route_id=" + route.getId(),null);
      			}
      		} finally {
      			database.endTransaction();
      		}
          }
      	
      	/**
      	 * Suppresses the lint check that suggests SparseArray for Integer-keyed maps. The returned
      	 * map is keyed by route id, and a repeated id keeps the row parsed last.
      	 */
      	@SuppressLint("UseSparseArrays")
  		private Map<Integer,RouteMod> getRoutesModInfo(Long sessionId) throws IOException, XmlPullParserException {
      		String METHOD_NAME = "BA_gRtLM";
      		String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
      		
      		Map<Integer,RouteMod> routeMods = new HashMap<Integer,RouteMod>();
      		
      		if(MountainLineApplication.ensureSession()==false)
      		{
      		  Log.i(TAG,"Trouble acquiring new session");
      		}
      		else
      		{
      			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      			request.addProperty("s", sessionId);

      			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
      					SoapEnvelope.VER11);
      			envelope.dotNet = true;
      			envelope.setOutputSoapObject(request);

      			HttpTransportSE aTransport = new HttpTransportSE(URL);
      			aTransport.call(SOAP_ACTION, envelope);

      			SoapObject response = (SoapObject) envelope.bodyIn;

      			String responseStr = response.getPropertyAsString("BA_gRtLMResult");
      			Log.d(TAG, responseStr);
      			if (!responseStr.equals("-1")) {
      				String[] routeModRows = StringUtils.bracketPattern.split(responseStr);
      				for (String routeModRow : routeModRows) {
      					RouteMod routeMod = new RouteMod(routeModRow);
      					routeMods.put(routeMod.getRouteId(), routeMod);
      				}
      			}
      		}
      		return routeMods;
      	}
      }
      

      private class GetVehiclesTask extends AsyncTask<Long, String, List<Integer>> {
      	
        private static final String TAG = "GetVehiclesTask";

      	@Override
      	protected List<Integer> doInBackground(Long... sessionIds) {
      		// Sends one gUList request per session id and records how many vehicles each response
      		// inserted.
      		Log.d(TAG, "attempting to get Vehicles...");
      		
      		// Set Application object first
      		MountainLineApplication application = (MountainLineApplication) ((Activity) callingContext).getApplication();
      		
      		List<Integer> sessionsVehicleCount = new ArrayList<Integer>();
      		
      		String METHOD_NAME = "gUList";
            String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
      		
      		// The session is checked once for all ids; on failure no request is sent and the
      		// returned list is empty.
      		if(MountainLineApplication.ensureSession()==false) {
      			Log.i(TAG,"Trouble acquiring new session");
      		} else {
      			
          		for (Long sessionId : sessionIds) {
          			try {
          				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
          	          	request.addProperty("s", sessionId);

      					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
      					        SoapEnvelope.VER11);
      					envelope.dotNet = true;
      					envelope.setOutputSoapObject(request);

      					HttpTransportSE aTransport = new HttpTransportSE(URL);
      					aTransport.call(SOAP_ACTION, envelope);

      					SoapObject response = (SoapObject) envelope.bodyIn;

      					String responseStr = response.getPropertyAsString("gUListResult");
      					Log.d(TAG, responseStr);
      					
      					// parse open units string
      					if (!responseStr.equals("")) {
      						// An empty result is skipped and adds no count; any other result is
      						// split with bracketPattern into vehicle rows.
      						String[] vehicleRows = StringUtils.bracketPattern.split(responseStr);
      						// Calls this task's own createVehiclesFromBatch, which returns the
      						// insert count, rather than the outer void method of the same name.
      						int affectedRows = createVehiclesFromBatch(vehicleRows);
      						sessionsVehicleCount.add(affectedRows);
      					}
      					MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
      				} catch (IOException e) {
      					e.printStackTrace();
      				} catch (XmlPullParserException e) {
      					e.printStackTrace();
      				} catch (Exception e) {
      					e.printStackTrace();
      				}
          		}
      		}
      		return sessionsVehicleCount;
      	}
      		
      	/**
      	 * Opens the database itself and parses each row with the Vehicle string constructor; a
      	 * null array returns 0, and the count includes only inserts that did not return -1.
      	 */
      	private int createVehiclesFromBatch(String[] vehicleRows)
  		{
      		open();
  			int affectedRows = 0;
  			if (vehicleRows != null) {
  				database.beginTransaction();
  				try {
		          	ContentValues values = new ContentValues();
		         	for (int i = 0; i < vehicleRows.length; i++) {
		           		Vehicle vehicle = new Vehicle(vehicleRows[i]);
		     		    values.put("unit_id", vehicle.getUnitId());
		           		values.put("unit_name", vehicle.getUnitName());
		           		values.put("unit_group_id", vehicle.getUnitGroupId());
		           		values.put("unit_is_realtime", vehicle.getIsRealtime());

		         		Log.d(TAG, vehicle.getUnitId() + "");
		           		
		         		if (database.insert("vehicles", null, values) != -1) {
		     				affectedRows++;
		     			}
		         			
		           		values.clear();
  					}
               	  database.setTransactionSuccessful();
  				} finally {
  					database.endTransaction();
  				}
  	         }
         	
         	return affectedRows;
  		}

      	/**
      	 * Runs on the main thread; after logging the total it reloads from the table, which
      	 * broadcasts VEHICLES_READY_ACTION even when nothing was inserted.
      	 */
      	protected void onPostExecute(List<Integer> sessionsVehicleCount) {
      		int totalVehicleCount = 0; 
      		for (Integer sessionVehicleCount : sessionsVehicleCount) {
      			totalVehicleCount += sessionVehicleCount;
      		}
      		Log.i(TAG, totalVehicleCount + " vehicle(s) retrieved.");
      		getAllVehiclesFromDb();
      	}

	  }


      
      private class CheckVehiclesForChange extends AsyncTask<Long, Void, Integer> {
      	// checks the units last update time
      	// if it changed, stores the new time and deletes units
        private static final String TAG = "CheckVehiclesForChange";
      	
      	@Override
      	protected Integer doInBackground(Long... sessionId) {
      	      // The return value drives onPostExecute: a positive date means the stored list is
      	      // current, 0 means the table was cleared or the session failed, and -1 means the
      	      // service call failed.
      	      String METHOD_NAME = "cUList";
      	      String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

      	      MountainLineApplication ourApp = (MountainLineApplication) ((Activity) callingContext).getApplication();
      		  // Stored date compared with the server's answer below.
      		  int lastVehiclesChangeDate = ourApp.getVehicleListLastUpdateDate();

      		  int rtn = -1;
      		  
      		if(MountainLineApplication.ensureSession()==false) {
      			Log.i(TAG,"Trouble acquiring new session");
      			// A session failure returns 0, which makes onPostExecute call getLatest.
      			rtn = 0;
      		} else {
      			try {
      			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      			request.addProperty("s", sessionId[0]);

      			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
      			        SoapEnvelope.VER11);
      			envelope.dotNet = true;
      			envelope.setOutputSoapObject(request);

      			HttpTransportSE aTransport = new HttpTransportSE(URL);
      			aTransport.call(SOAP_ACTION, envelope);

      			SoapObject response = (SoapObject) envelope.bodyIn;

      			String responseStr = response.getPropertyAsString("cUListResult");
      			rtn = Integer.parseInt(responseStr);
      			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
      			Log.d(TAG, "Units last update on " + rtn);
      			} catch (IOException e) {
      				e.printStackTrace();
      			} catch (XmlPullParserException e) {
      				e.printStackTrace();
      			} catch (Exception e) {
      				e.printStackTrace();
      			} 
      		  
          		// With a stored date of 500 and a server answer of 620, the table is cleared, 620
          		// is stored and 0 is returned, so getLatest finds an empty table and downloads
          		// again. An answer of 500 returns 500 and the table is reloaded; -1 after a
          		// failure returns -1 and nothing happens.
          		if (rtn != -1 && lastVehiclesChangeDate != rtn) {
          			Log.d(TAG, "Clearing vehicles table...");
          			open();
          			synchronized (database) {
          				database.delete("vehicles", null, null);
          				ourApp.setVehicleListLastUpdateDate(rtn);
          				rtn = 0;
          			}
          		}
          	}
      		return rtn;
      	}

      	/**
      	 * A negative response falls through both branches and changes nothing.
      	 */
      	protected void onPostExecute(Integer response) {
          	// unchanged list: load units from the db
      		if (response > 0) {
      			getAllVehiclesFromDb();
      		}
          	else if (response == 0) {
          	  // cleared list: fetch units again
          		getLatest(callingContext);
          	}
      	}

      }

    
    

      
      /**
       *  
       * Provides address information to vehicles
       *
       */
      private class GetVehicleAddressTask extends AsyncTask<Integer, Void, String> {
      	@Override
      	protected String doInBackground(Integer... units) {
          	// units[0] is an index into vehicleList; the method sets the vehicle's location text
          	// and returns the raw response body.
          	Log.d("Running task", "attempting to get Unit address...");
          	Vehicle unit = MountainLineApplication.vehicleList.get(units[0]);
          	String rtn = "";
          	JSONObject bingInfo = null;
          	
          	// A latitude or longitude of exactly 0.0 skips the request and marks the location "Not
          	// found.".
          	if (unit.getLatitude() != 0.0 && unit.getLongitude() != 0.0) {
	          	try {
	          		// Queries the Bing Maps REST Locations service for this position, taking the
	          		// key from the requesting activity's string resources.
	          		String bingurl = "http://dev.virtualearth.net/REST/v1/Locations/" + unit.getLatitude() + "," + unit.getLongitude() + "?key=" + dataRequestor.getString(R.string.bing_map_key);
	          		
		  	         URL locationURL = new URL(bingurl);
		  	         HttpURLConnection urlConnection = (HttpURLConnection) locationURL.openConnection();
		  	         urlConnection.setRequestMethod("GET");
		  	         urlConnection.connect();
		  	         InputStreamReader in = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
		  	         
		  	         int c;
		  	         // Reads the body one character at a time into a String until read returns -1.
		  	         while ((c = in.read()) != -1) {
		  	           rtn += (char) c;
		  	         }
		  	         
		  	       in.close();
		  	       urlConnection.disconnect();
		  	     bingInfo = new JSONObject(rtn);
		  	     
				} catch (IOException e) {
	  				e.printStackTrace();
	  			} catch (Exception e) {
	  				e.printStackTrace();
	  			} 
          	} else {
          		unit.setLocation("Not found.");
          	}
          	
          	// bingInfo stays null when the request or JSON parsing failed, and the vehicle's
          	// location is then left unchanged.
          	if (bingInfo != null) {
				String reverseLocation = "";
          		try {
					// Takes the formatted address of the first resource in the first resource set;
					// a missing key throws JSONException and leaves the empty string.
					reverseLocation = bingInfo.getJSONArray("resourceSets").getJSONObject(0).getJSONArray("resources").getJSONObject(0).getJSONObject("address").getString("formattedAddress");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// An empty address, including one left by a JSONException, is stored as "Not
				// found.".
				if (reverseLocation.compareTo("") != 0) {
					unit.setLocation(reverseLocation);
				} else {
					unit.setLocation("Not found.");
				}
          	}
          	return rtn;
      	}
      	@Override
      	protected void onPostExecute(String response) {
      		// Refreshes whichever LiveActivity dataRequestor holds when the task ends.
      		if (dataRequestor != null) {
      			dataRequestor.refresh();
      		}
      	}

      }
      
      private class GetVehicleLocations extends AsyncTask<Integer, Void, String> {
      	@Override
      	protected String doInBackground(Integer... units) {
      		// Collects unit ids from the given vehicleList indexes, asks the service for their
      		// positions and writes the decoded values into the matching Vehicle objects.
      		Log.d(TAG, "attempting to get Unit Locations...");
      	    String METHOD_NAME = "gULoc";
      	    String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
      		String rtn = "0:no location";
      		
      		try {
      			ArrayList<Vehicle> vehiclesToGet = new ArrayList<Vehicle>();
      			
      			int numberOfUnits = units.length;
      			// comma-separated unit ids
      			String uIds = "";
      			// Builds a comma-separated id list: indexes whose vehicles have unit ids 12 and 40
      			// give "12,40".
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
      			// A failed session is only logged; the request is still sent with the current
      			// session id.
      			if(MountainLineApplication.ensureSession()==false)
      			{
      			  Log.i(TAG,"Trouble acquiring new session");
      			}

      			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      		      request.addProperty("s", MountainLineApplication.sessionId);
      		      request.addProperty("uIDs", uIds);
      		      
      		      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
      					      SoapEnvelope.VER11);
      		      envelope.dotNet = true;
      		      envelope.setOutputSoapObject(request);

      		      HttpTransportSE aTransport = new HttpTransportSE(URL);
      		      aTransport.call(SOAP_ACTION, envelope);

      		      SoapObject response = (SoapObject) envelope.bodyIn;

      			String bytes = response.getPropertyAsString("gULocResult");
      			rtn = bytes;
      			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
      			
      			byte[] returnedBytes = BitConverter.getBytes(rtn);
      			// Decodes only when the bytes after an 8-byte header split into whole 26-byte
      			// records: 60 bytes gives 52 % 26 = 0 and two units, while 61 bytes is skipped
      			// entirely.
      			if ( ( (returnedBytes.length - 8) % 26 ) == 0) {
      				int returnedUnits = (returnedBytes.length - 8) / 26;
      				
      				for (int i = 0; i < returnedUnits; i++) {
      					// Each record starts 8 bytes in: a 4-byte unit id at +0, update time at
      					// +4, move time at +8, longitude at +12 and latitude at +16, a 2-byte
      					// speed at +20 and the course at +22.
      					Vehicle unit = Vehicle.getUnitByUnitId(BitConverter.toInt32(returnedBytes, (i * 26) + 8));
      					unit.setUpdateTime(BitConverter.toInt32(returnedBytes, (i * 26) + 12) );
      					unit.setMoveTime(BitConverter.toInt32(returnedBytes, (i * 26) + 16) );
      					// Longitude and latitude are divided by 1E5, so a raw 4523456 becomes
      					// 45.23456.
      					unit.setLongitude(BitConverter.toInt32(returnedBytes, (i * 26) + 20) / 1E5f);
      					unit.setLatitude(BitConverter.toInt32(returnedBytes, (i * 26) + 24) / 1E5f);
      					
      					
      					// Integer division by 100 before the cast, so a raw 1575 becomes 15.
      					unit.setSpeed((short) (BitConverter.toInt16(returnedBytes, (i * 26) + 28) / 100) );
      					unit.setCourse((short) BitConverter.toInt(returnedBytes, (i * 26) + 30) );
      				}
      			}
      		} catch (IOException e) {
  				e.printStackTrace();
  			} catch (XmlPullParserException e) {
  				e.printStackTrace();
  			} catch (Exception e) {
  				e.printStackTrace();
  			} 
      		
      		// Returns "0:no location" when the call fails; onPostExecute refreshes on any non-null
      		// value.
      		return rtn;
      	}
      	@Override
      	protected void onPostExecute(String response) {
      		// ensure service returned something
      		if (response != null && dataRequestor != null) {
      			dataRequestor.refresh();
      		}
      	}

      }
      
      
      private class GetVehicleAlertsTask extends AsyncTask<Integer, Void, String> {
      	@Override
      	protected String doInBackground(Integer... units) {
      		// check if day has passed - if so, need to reset db
      		MountainLineApplication myApplication = (MountainLineApplication) reportRequestor.getApplication();
          	// The alerts table is cleared when the stored alert report date differs from today's
          	// zero, so stored alerts cover only the current day.
          	int lastAlertReportDay = myApplication.getAlertReportDate();
            int today = ZENVAVELTime.getTodayZero();
          	if (today != lastAlertReportDay) {
          		Log.d("alerts", "Clearing alerts table...");
                synchronized(database) {
                	database.delete("alerts",null, null);
                	myApplication.updateAlertReportDate(today);
              	}
          	}
      		Log.d("Running task", "attempting to get Unit Alerts...");
      	    String METHOD_NAME = "gAltHist";
      	    String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
      		String rtn = "0:no location";
      		
      		// A failed session is only logged; the request below is still sent.
      		if(MountainLineApplication.ensureSession()==false)
      		{
      		  Log.i(TAG,"Trouble acquiring new session");
      		}
      		
      		try {
      			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      		    request.addProperty("s", MountainLineApplication.sessionId);
      			request.addProperty("uID", units[0]);
      			
      			// Requests alerts starting after the newest stored one: a stored latest timestamp
      			// of 1700 sends sDate 1701, so that alert is not fetched again; with none stored,
      			// today's zero is sent.
      			int lastAlert = getLastAlertDate(units[0]);
      			if (lastAlert == -1) {
      				request.addProperty("sDate", ZENVAVELTime.getTodayZero());
      			} else {
      				lastAlert++;
      				request.addProperty("sDate", lastAlert);
      			}

      		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
      					SoapEnvelope.VER11);
      		    envelope.dotNet = true;
      		    envelope.setOutputSoapObject(request);

      		    HttpTransportSE aTransport = new HttpTransportSE(URL);
      		    aTransport.call(SOAP_ACTION, envelope);

      		    SoapObject response = (SoapObject) envelope.bodyIn;

      			String bytes = response.getPropertyAsString("gAltHistResult");
      			rtn = bytes;
      			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
      			Log.d("Alerts response", rtn);
      			// split the response into rows
      			String[] rows = rtn.split("\ufffd");
      			
      			// passes the rows to the db function
      			createAlertsFromBatch(units[0], rows);
      			
      		} catch (IOException e) {
  				e.printStackTrace();
  			} catch (XmlPullParserException e) {
  				e.printStackTrace();
  			} catch (Exception e) {
  				e.printStackTrace();
  			} 
      		
      		// Returns the raw response, or "0:no location" when the call failed before a response
      		// arrived.
      		return rtn;
      	}
      	@Override
      	protected void onPostExecute(String response) {
      		// ensure service returned something
      		if (response != null && reportRequestor != null) {
      			// Refreshes whichever ReportActivity reportRequestor holds when the task ends.
      			reportRequestor.refresh();
      		}
      	}

      }
     
      private class GetGroupsTask extends AsyncTask<Long, Void, Integer> {
      	
      	@Override
      	protected Integer doInBackground(Long... sessionId) {
      		Log.d("Running task", "attempting to get Groups...");
           
      	    String METHOD_NAME = "gUGrpL";
      	    String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
      	    // Stays 0 when the call fails, so onPostExecute does not reload groups.
      	    Integer newGroups = 0;
      	    
            MountainLineApplication ourApp = (MountainLineApplication) ((Activity) callingContext).getApplication();
      		
      		// A failed session is only logged; the request is still sent with the given session
      		// id.
      		if(MountainLineApplication.ensureSession()==false) {
      			Log.i(TAG,"Trouble acquiring new session");
      		}
      		try {
      			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      		    request.addProperty("s", sessionId[0]);
      		    
      		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
      					SoapEnvelope.VER11);
      		    envelope.dotNet = true;
      		    envelope.setOutputSoapObject(request);

      		    HttpTransportSE aTransport = new HttpTransportSE(URL);
      		    aTransport.call(SOAP_ACTION, envelope);

      		    SoapObject response = (SoapObject) envelope.bodyIn;

      			String rtn = response.getPropertyAsString("gUGrpLResult");
      			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
      			Log.d("Groups response", rtn);
      			// split the response into rows
      			String[] rows = rtn.split("\ufffd");

      			// The date is stored before the rows are written, so a failure in
      			// createGroupsFromBatch still counts as today's refresh for initializeGroups.
      			ourApp.setGroupListLastUpdateDate(ZENVAVELTime.getTodayZero());

      			// passes the rows to the db function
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
      	@Override
      	protected void onPostExecute(Integer newGroupCount) {
      		// ensure service returned something
      		if (newGroupCount > 0) {
      			// Only a positive count reloads the list, which broadcasts GROUPS_READY_ACTION.
      			getAllGroupsFromDb();
      		}
      	}

      }

     
      private class GetVehicleTrackTask extends AsyncTask<Integer, Void, String> {

      	@Override
      	protected void onPreExecute()
      	{
      		// Adds nothing beyond the AsyncTask default.
      		super.onPreExecute();
      	}

		@Override
		protected String doInBackground(Integer... units) {
			// check if day has passed - if so, need to reset db
			MountainLineApplication myApplication = (MountainLineApplication) reportRequestor.getApplication();
	    	// The tracks table is cleared when the stored stop report date differs from today's
	    	// zero, so after a day change lastgid below is 0 and the whole day's track is
	    	// requested.
	    	int lastStopReportDay = myApplication.getStopReportDate();
	    	int today = ZENVAVELTime.getTodayZero();
	    	if (today != lastStopReportDay) {
	    		Log.d("tracks", "Clearing tracks table...");
	            synchronized(database) {
	            	database.delete("tracks",null, null);
	            	myApplication.updateStopReportDate(today);
	          	}
	    	}

			Log.d("Running task", "attempting to get Unit Track...");

			String METHOD_NAME = "gUTrk";
			String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
			String rtn = "0:no location";
			try {
				if (!MountainLineApplication.ensureSession()) {
					Log.i(TAG, "Trouble acquiring new session");
				}
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				// The largest stored gid for the unit is sent so the service returns only points
				// after it.
				int lastgid = getLastGidForVehicle(units[0]); //returns last gid from db
				
				request.addProperty("s", MountainLineApplication.sessionId);
				request.addProperty("uID", units[0]);
				// sDt is today's zero, the same value the reset check above uses.
				request.addProperty("sDt", today);
				request.addProperty("lastgid", Integer.toString(lastgid));
				
	    		Log.d("uId", Integer.toString(units[0]));
	    		Log.d("sDt", Integer.toString(today));
	    		Log.d("lastgid", Integer.toString(lastgid)); 
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				HttpTransportSE aTransport = new HttpTransportSE(URL);
				aTransport.call(SOAP_ACTION, envelope);

				SoapObject response = (SoapObject) envelope.bodyIn;

				rtn = response.getPropertyAsString("gUTrkResult");
				MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

				Log.d("Tracks response", rtn);
				// convert the response into bytes
				byte[] returnedBytes = BitConverter.getBytes(rtn);

				// passes the bytes to the db function
				createTracksFromBatch(units[0], returnedBytes);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns the raw response, or "0:no location" when the call failed before a response
			// arrived.
			return rtn;
		}

		@Override
		protected void onPostExecute(String response) {
			// ensure service returned something
			if (response != null && reportRequestor != null) {
				// Refreshes whichever ReportActivity reportRequestor holds when the task ends.
				reportRequestor.refresh();
			}
		}

      }

      public static UnitListActivity getListActivity() {
    	return listActivity;
	  }

	/**
	 * Sets the static field, so the change applies to every instance of this class.
	 */
	public static void setListActivity(UnitListActivity listActivity) {
		VehicleDataSource.listActivity = listActivity;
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
	
	
	/**
	 * Returns false for a null context; otherwise it casts the context to Activity and uses
	 * isDestroyed on API 17 and above, and isFinishing below that.
	 */
	public boolean validateContext() {
		boolean stillAlive = false;
		if (callingContext != null) {
			Activity activity = (Activity) callingContext;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
				if (!activity.isDestroyed()) {
					stillAlive = true;
				}
			} else {
				if (!activity.isFinishing()) {
					stillAlive = true;
				}
			}
		}
		return stillAlive;
	}


	
	/**
	 * Provides progress while getting schedules from the web services
	 */
    private class GetSchedulesTask extends AsyncTask<Long, Integer, List<Integer>> {
      	
      	/**
          * Retrieves list of schedules from web service 
          */
        @Override
        protected List<Integer> doInBackground(Long... sessionIds) {
        	// Sends one request per session id and creates each schedule in its own transaction
        	// through createSchedule; the table is not cleared first, so rows from earlier runs
        	// remain.
        	Log.d("Running task", "attempting to get Schedules...");
         
    	    String METHOD_NAME = "BA_gRtSch";
    	    String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
    	    
            MountainLineApplication application = (MountainLineApplication) ((Activity) callingContext).getApplication();
            
            List<Integer> sessionsScheduleCount = new ArrayList<Integer>();
    		
    		if(MountainLineApplication.ensureSession()==false)
    		{
    			Log.i(TAG,"Trouble acquiring new session");
    		}
    		else
    		{
    			
    			for (Long sessionId : sessionIds) {
    				try {
    					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
    					request.addProperty("s", sessionId);

    					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
    							SoapEnvelope.VER11);
    					envelope.dotNet = true;
    					envelope.setOutputSoapObject(request);

    					HttpTransportSE aTransport = new HttpTransportSE(URL);
    					aTransport.call(SOAP_ACTION, envelope);

    					SoapObject response = (SoapObject) envelope.bodyIn;

    					String responseStr = response.getPropertyAsString("BA_gRtSchResult");
    					Log.d(TAG, responseStr);

    					// Counts only schedules whose insert succeeded; failures are logged with
    					// the schedule's text.
    					int sessionScheduleCount = 0;
    					if (!responseStr.equals("-1")) {
    						
    						String[] scheduleRows = StringUtils.bracketPattern.split(responseStr);
    						for (String scheduleRow : scheduleRows) {
    							Schedule schedule = new Schedule(scheduleRow);
    							boolean routeCreated = createSchedule(schedule);
    							if (routeCreated) {
    								sessionScheduleCount++;
    							} else {
    								Log.e(TAG, "failed to create schedule " + schedule.toString());
    							}
    						}
    					}
    					sessionsScheduleCount.add(sessionScheduleCount);
    					// publishProgress hands each session's count to onProgressUpdate on the
    					// main thread.
    					publishProgress(sessionScheduleCount);

    				} catch (IOException e) {
    					Log.e(TAG, e.getMessage());
    				} catch (XmlPullParserException e) {
    					Log.e(TAG, e.getMessage());
    				}
    	          	
    			}

    			// Set once after all sessions, including when some failed.
    			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
    		}
      		
      		return sessionsScheduleCount;
      	}
      		
      	
      	@Override
      	protected void onProgressUpdate  (Integer... sessionScheduleCounts) {
      		for (Integer sessionScheduleCount : sessionScheduleCounts) {
      			Log.i(TAG, sessionScheduleCount + " schedule(s) created");
      		}
      	}

      	
      	/**
      	 * Runs on the main thread; it only logs the total and the number of sessions.
      	 */
      	protected void onPostExecute(List<Integer> sessionsScheduleCount) {
      		int totalScheduleCount = 0; 
      		for (Integer sessionScheduleCount : sessionsScheduleCount) {
      			totalScheduleCount += sessionScheduleCount;
      		}
      		
      		Log.i(TAG, totalScheduleCount + " schedule(s) created for + " + sessionsScheduleCount.size() + " session(s)");
      	}
    	
    }
    

	
	/**
	 * Provides progress while getting stops from the web services
	 */
    private class GetStopsTask extends AsyncTask<Long, Integer, List<Integer>> {
      	
      	/**
          * Retrieves list of stops from web service 
          */
        @Override
        protected List<Integer> doInBackground(Long... sessionIds) {
        	// Downloads stops for each session id and creates each in its own transaction through
        	// createStop, after the clear below.
        	Log.d("Running task", "attempting to get stops...");
         
    	    String METHOD_NAME = "BA_gRtS";
    	    String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;

            MountainLineApplication ourApp = (MountainLineApplication) ((Activity) callingContext).getApplication();

            List<Integer> sessionsStopCount = new ArrayList<Integer>();
    		if(MountainLineApplication.ensureSession()==false)
    		{
    			Log.i(TAG,"Trouble acquiring new session");
    		}
    		else
    		{
    			// the fetched stops replace the cached ones
    			deleteAllStops();

    			for (Long sessionId : sessionIds) {
    				try {
    					SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
    					request.addProperty("s", sessionId);

    					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
    							SoapEnvelope.VER11);
    					envelope.dotNet = true;
    					envelope.setOutputSoapObject(request);

    					HttpTransportSE aTransport = new HttpTransportSE(URL);
    					aTransport.call(SOAP_ACTION, envelope);

    					SoapObject response = (SoapObject) envelope.bodyIn;

    					String responseStr = response.getPropertyAsString("BA_gRtSResult");
    					Log.d(TAG, responseStr);

    					int sessionStopCount = 0;
    					if (!responseStr.equals("-1")) {
    						String[] stopRows = StringUtils.bracketPattern.split(responseStr);
    						for (String stopRow : stopRows) {
    							Stop2 stop = new Stop2(stopRow);
    							// Each stop commits on its own, so stops inserted before a failure
    							// in a later session stay in the table.
    							boolean routeCreated = createStop(stop);
    							if (routeCreated) {
    								sessionStopCount++;
    							} else {
    								Log.e(TAG, "failed to create stop " + stop.toString());
    							}
    						}
    					}
    					sessionsStopCount.add(sessionStopCount);
    					publishProgress(sessionStopCount);

    				} catch (IOException e) {
    					e.printStackTrace();
    				} catch (XmlPullParserException e) {
    					e.printStackTrace();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

    			}
    			
    			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();
    			// Stores today's zero as the stop-list date, which initializeStops uses to decide
    			// whether the cache is older than four hours.
    			ourApp.setStopListLastUpdateDate(ZENVAVELTime.getTodayZero());
    		}

    		return sessionsStopCount;
      	}
      	
      	@Override
      	protected void onProgressUpdate  (Integer... sessionStopCounts) {
      		for (Integer sessionStopCount : sessionStopCounts) {
      			Log.i(TAG, sessionStopCount + " stop(s) retrieved.");
      		}
      	}

      	protected void onPostExecute(List<Integer> sessionsStopCount) {
      		int totalStopCount = 0; 
      		for (Integer sessionScheduleCount : sessionsStopCount) {
      			totalStopCount += sessionScheduleCount;
      		}
      		Log.i(TAG, totalStopCount + " stop(s) created for + " + sessionsStopCount.size() + " session(s)");
      	}
    	
    }
    
    
	/**
	 * Provides progress while getting routes from the web services
	 */
  private class GetRoutesTask extends AsyncTask<Boolean, String, Void> {
  	
    private static final String TAG = "GetRoutesTask";

  	/**
  	 * Runs on the main thread before doInBackground: it shows the dialog and empties the routes
  	 * table, so routes are missing from the table until insertRoutesFromBatch refills it.
  	 */
  	protected void onPreExecute() {
  		progressDialog = new ProgressDialog(callingContext);
  		progressDialog.show();
  		database.delete("routes", null, null);
  	}
  	
  	@Override
  	protected Void doInBackground(Boolean... showProgresses) {
  		Log.d(TAG, "attempting to get Routes...");
  		// With no argument nothing is fetched, but onPostExecute still dismisses the dialog and
  		// reloads routes from the table.
  		if (showProgresses != null && showProgresses.length != 0) {
  			Boolean showProgress = showProgresses[0];
  			MountainLineApplication myApplication = (MountainLineApplication) callingContext.getApplicationContext();
  			try {	
  					// Checking for route modifications
  					int newRouteLastModified = getLastModified(MountainLineApplication.sessionId, 32);
  					// Each publishProgress replaces the dialog message through onProgressUpdate;
  					// with showProgress false, the dialog keeps its empty message.
  					if (showProgress) publishProgress(callingContext.getString(R.string.routes_retrieving_message));
  					List<Route> routes = getRoutes(MountainLineApplication.sessionId);
  					if (showProgress) publishProgress(callingContext.getString(R.string.routes_caching_message));
  					// Calls this task's own insertRoutesFromBatch, which clears the table again
  					// and returns the insert count.
  					insertRoutesFromBatch(routes);
  					// each date is stored once its table is filled, so a failed fetch is fetched again
  					myApplication.setRouteListLastUpdateDate(newRouteLastModified);
  					
  					// Checking for schedule modifications
  					int newScheduleLastModified = getLastModified(MountainLineApplication.sessionId, 33);
  					if (showProgress) publishProgress(callingContext.getString(R.string.schedules_retrieving_message));
  					List<Schedule> schedules = getSchedules(MountainLineApplication.sessionId);
  					if (showProgress) publishProgress(callingContext.getString(R.string.schedules_caching_message));
  					insertSchedulesFromBatch(schedules);
  					myApplication.setScheduleListLastUpdateDate(newScheduleLastModified);
  					// Schedules and stops go straight into the static lists, while routeList is
  					// rebuilt from the table by getAllRoutesFromDb in onPostExecute.
  					MountainLineApplication.scheduleList = schedules;
  					
  					// Checking for stop modifications
  					int newStopLastModified = getLastModified(MountainLineApplication.sessionId, 34);
  					if (showProgress) publishProgress(callingContext.getString(R.string.stops_retrieving_message));
  					List<Stop2> stops = getStops(MountainLineApplication.sessionId);
  					if (showProgress) publishProgress(callingContext.getString(R.string.stops_caching_message));				
  					insertStopsFromBatch(stops);
  					myApplication.setStopListLastUpdateDate(newStopLastModified);
  					MountainLineApplication.stopList = stops;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (XmlPullParserException xmlpe) {
				xmlpe.printStackTrace();
			}
			// Recorded whether or not the sequence finished.
			MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

		}
		return null;
	}
  	
  	
  	
  	/**
  	 * Gets all new routes and schedules modification information
  	 */
  	@SuppressLint("UseSparseArrays")
		private Map<Integer,RouteMod> getRoutesModInfo(Long sessionId) throws IOException, XmlPullParserException {
  		// Same request and parsing as the GetLatestRoutesTaskOld method of the same name,
  		// returning a map keyed by route id.
  		String METHOD_NAME = "BA_gRtLM";
  		String SOAP_ACTION = NAMESPACE + "/" + METHOD_NAME;
  		
  		Map<Integer,RouteMod> routeMods = new HashMap<Integer,RouteMod>();
  		
  		if(MountainLineApplication.ensureSession()==false)
  		{
  		  Log.i(TAG,"Trouble acquiring new session");
  		}
  		else
  		{
  			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
  			request.addProperty("s", sessionId);

  			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
  					SoapEnvelope.VER11);
  			envelope.dotNet = true;
  			envelope.setOutputSoapObject(request);

  			HttpTransportSE aTransport = new HttpTransportSE(URL);
  			aTransport.call(SOAP_ACTION, envelope);

  			SoapObject response = (SoapObject) envelope.bodyIn;

  			String responseStr = response.getPropertyAsString("BA_gRtLMResult");
  			Log.d(TAG, responseStr);
  			if (!responseStr.equals("-1")) {
  				String[] routeModRows = StringUtils.bracketPattern.split(responseStr);
  				for (String routeModRow : routeModRows) {
  					RouteMod routeMod = new RouteMod(routeModRow);
  					routeMods.put(routeMod.getRouteId(), routeMod);
  				}
  			}
  		}
  		return routeMods;
  	}
  	
  	
  	/**
  	 * Provides progress on route retrieval from the web
  	 */
  	@Override
  	protected void onProgressUpdate  (String... messages) {
  		// Each message replaces the previous one, so only the last is visible.
  		for ( String message : messages) {
  			progressDialog.setMessage(message);
  		}
  	}

  	/**
  	 * Dismisses the routes retrieval progress dialog
  	 */
  	protected void onPostExecute(Void result) {			
  		// Dismisses only a showing dialog, then getAllRoutesFromDb fills routeList and broadcasts
  		// ROUTES_READY_ACTION.
  		if (progressDialog.isShowing()) {
  			progressDialog.dismiss();
  		}
  		getAllRoutesFromDb();
  	}
  	

  	/**
  	 * Inserts all routes provided to the database
  	 */
  	private int insertRoutesFromBatch(List<Route> routes) {
  		// Clears the routes table first, then inserts every route with its route_lastmod in one
  		// transaction and counts inserts that did not return -1.
  		int rowCount = 0;
  		deleteAllRoutes();

  		database.beginTransaction();
  		try {
  			ContentValues rowContent = new ContentValues();
  			for (Route route : routes) {
  				rowContent.put("route_id", route.getId());
  				rowContent.put("route_name", route.getName());
  				rowContent.put("route_color", route.getColor());
  				rowContent.put("route_latslons", route.getPointsInString());
  				rowContent.put("route_lastmod", route.getLastModified());
  				
  				if (database.insert("routes", null, rowContent) != -1) {
  					rowCount++;
  				}

  				rowContent.clear();
  			}
  			database.setTransactionSuccessful();
  		} finally {
  			database.endTransaction();
  		}

  		return rowCount;
  	}
  	
  	/**
  	 * Inserts all stops provided to the database
  	 */
  	private int insertStopsFromBatch(List<Stop2> stops) {
  		// Clears the stops table first; unlike createStop and createStopsFromBatch, this also
  		// writes display_name, which getAllStopsFromDb0 reads back.
  		int rowCount = 0;
  		deleteAllStops();

  		database.beginTransaction();
  		try {
  			ContentValues rowContent = new ContentValues();
  			for (Stop2 stop : stops) {
  		  		rowContent.put("stop_id", stop.getId());
  		  		rowContent.put("route_id", stop.getRouteId());
  		  		rowContent.put("stop_number", stop.getStopNumber());
  		  		rowContent.put("stop_name", stop.getName());

  		  		rowContent.put("stop_lat", stop.getPoint().getLatitude());
  		  		rowContent.put("stop_lon", stop.getPoint().getLongitude());

  		  		rowContent.put("stop_address", stop.getAddress());
  		  		rowContent.put("display_name", stop.getDisplayNumber());
  				if (database.insert("stops", null, rowContent) != -1) {
  					rowCount++;
  				}

  				rowContent.clear();
  			}
  			database.setTransactionSuccessful();
  		} finally {
  			database.endTransaction();
  		}

  		return rowCount;
  	}
  	
  	/**
  	 * Inserts all schedules provided to the database
  	 */
  	private int insertSchedulesFromBatch(List<Schedule> schedules) {
  		// Clears the schedules table first, then inserts each schedule in one transaction and
  		// returns the number of successful inserts.
  		int rowCount = 0;
  		deleteAllSchedules();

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
  				if (database.insert("schedules", null, rowContent) != -1) {
  					rowCount++;
  				}

  				rowContent.clear();
  			}
  			database.setTransactionSuccessful();
  		} finally {
  			database.endTransaction();
  		}

  		return rowCount;
  	}
  	
  }
  

  /**
   * Provide progress while checking for updated routes on the enterprise
   */
    private class CheckRoutesForChange extends AsyncTask<Long, Void, Boolean> {
        
        private static final String TAG = "CheckRoutesForChange";

        /**
         * Checks for routes (and schedules and stops) modifications
         */
        @Override
        protected Boolean doInBackground(Long... sessionIds) {
      	  	// Returns true when any of routes, schedules or stops has a server date newer than the
      	  	// stored one, checking in that order.
      	  	Log.e(TAG, "check route for change...");
            if (MountainLineApplication.ensureSession()==false) {
                Log.d(TAG,"Trouble acquiring new session");
                // A failed session or a missing session id reports no change.
                return false;
            } else if (sessionIds == null || sessionIds.length == 0) {
         	   return false;
            } else {
         	   Long sessionId = sessionIds[0];
         	   MountainLineApplication myApplication = (MountainLineApplication) callingContext.getApplicationContext();
      			try {
      				// stop at the first table modified since last download
      				// compare the last modification of routes
      				long currentRouteLastModified = myApplication.getRouteListLastUpdatedDate();
      				// With a stored route date of 1000 and a server value of 1200 the check
      				// returns true at once, without requesting schedule or stop dates.
      				long newRouteLastModified = getLastModified(sessionId, 32);
      				if (newRouteLastModified > currentRouteLastModified) {
    					return true;
      				}
      				
      				// compare the last modification of schedules
      				long currentScheduleLastModified = myApplication.getScheduleListLastUpdateDate();
      				long newScheduleLastModified = getLastModified(sessionId, 33);
      				if (newScheduleLastModified > currentScheduleLastModified) {
    					return true;
      				}

      				// compare the last modification of stops
      				long currentStopLastModified = myApplication.getStopListLastUpdateDate();
      				long newStopLastModified = getLastModified(sessionId, 34);
      				if (newStopLastModified > currentStopLastModified) {
    					return true;
      				}
					
      			} catch (IOException ioe) {
      				// A failed request reports no change, so a network error never triggers a
      				// download.
      				Log.e(TAG, ioe.getMessage());
      			} catch (XmlPullParserException xmlpe) {
      				Log.e(TAG, xmlpe.getMessage());
      			}
      			
      		}
            
            return false;
        }

        /**
         * Broadcast the result to all listeners
         */
        protected void onPostExecute(Boolean result) {
        	// Sends the result as a boolean extra named after the package with ".routesChanged"
        	// appended, so receivers must read that key.
        	Intent routesCheckReadyIntent = new Intent(MountainLineApplication.ROUTES_CHECK_READY_ACTION);
        	routesCheckReadyIntent.putExtra(callingContext.getPackageName() + ".routesChanged", result);
            callingContext.sendBroadcast(routesCheckReadyIntent, null);
        }

    }


}
