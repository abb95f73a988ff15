/*
 * Sets up the application process: on start it exposes the inherited preferences statically,
 * starts crash reporting, creates a fresh MLSession in session2 and, when a username and password
 * were saved, gives that session an AuthParam built from them, the app id and the version code.
 * Static fields hold the route, stop, group and schedule lists and the configuration values that
 * other classes share. Day stamps for the periodic list checks and reports are stored as ints in
 * the preferences under the key constants. checkSession runs a background SOAP call on the current
 * session id and broadcasts a logout action when the server answers failed or error.
 */
package com.zenvavel.busRiderML.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zenvavel.base.model.BaseApplication;
import com.zenvavel.base.model.Route;
import com.zenvavel.base.model.Schedule;
import com.zenvavel.base.model.Stop2;
import com.zenvavel.base.param.AuthParam;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class MountainLineApplication extends BaseApplication {

	private static final String TAG = "MountainLineApplication";

	private static final String NAMESPACE = "atti.cc";
	public static final String PREFERENCEFILE = "com.zenvavel.shadowTrackeMobile.sharedPreferences";
	/**
	 * Keys under which the day of the last update check or report is stored as an int; each getter
	 * below supplies its own default when the key is absent.
	 */
	public static final String LASTUNITLISTUPDATE = "com.zenvavel.shadowTrackerMobile.lastUnitListUpdateDay";
	public static final String LASTSTOPREPORT = "com.zenvavel.shadowTrackerMobile.lastStopReportDay";
	public static final String LASTALERTREPORT = "com.zenvavel.shadowTrackerMobile.lastAlertReportDay";
	public static final String LASTVEHICLELISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastVehicleListUpdateCheckDay";
	public static final String LASTROUTELISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastRouteListUpdateCheckDay";
	public static final String LASTSTOPLISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastStopListUpdateCheckDay";
	public static final String LASTGROUPLISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastGroupListUpdateCheckDay";
	public static final String LASTSCHEDULELISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastScheduleListUpdateCheckDay";
	public static final int LOCATION_CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	public static final String ROUTES_CHECK_READY_ACTION = "com.zenvavel.shadowTrackerMobile.ROUTES_CHECK_READY";
	public static final String ROUTES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.ROUTES_READY";
	public static final String STOPS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.STOPS_READY";
	public static final String GROUPS_READY_ACTION = "com.zenvavel.shadowTrackerMobile.GROUPS_READY";
	public static final String SCHEDULES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.SCHEDULE_READY";


	// Define Public Key
	private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqJSXiluUJM+Fqf/rV1selE+8ip0sSG/pEnUyBIKWRRv5ufUulPEPYK6Zhrta8ODeb8KocI2P5DoVqJ0xLVIOBZ3ouGx3IugGRY9EhBWhbVHbfocvoeTLRp39SZWrXtaEr2W+DFgtY04SJUHJwgJhXQJMhYqh6Z2HR2pyNsjiGFrjiS7M0g0/AySWWijCPfrHaPfY21fORGajrrM4kZVIVLplmsSuOKYZo4LPO6XKK84L4ygTzSRNUXD9trCAK/JKJ8E8bGrg3ThOosWVlBr5VUV7BAFMQQyC556eQHVMKraVqmY+pe4pjP39VeMC+dXeb6lm9CpNKdnj+t/fhTpqzwIDAQAB";
	
	// session
	public static volatile long lastCallMadeAt = 0;
	/** The session id of the older login screens; the live login keeps its id in session2. */
	public static Long sessionId = null;
	/** The preference file, for the older classes that read the stored login from here. */
	public static SharedPreferences shadowTrackerSettings = null;


	/**
	 * Public, unsynchronized lists that any class in the process can read or replace; they start
	 * empty.
	 */
	public static ArrayList<Group> groupList = new ArrayList<Group>();
	public static List<Route> routeList = new ArrayList<Route>();
	public static List<Stop2> stopList = new ArrayList<Stop2>();
	public static List<Schedule> scheduleList = new ArrayList<Schedule>();
	
	//Configuration Info
	private static int configuredSpeedUnit;
	/**
	 * Speed unit and stop duration go through accessors synchronized on the class, while the
	 * startup activity value, default 0, does not.
	 */
	private static int configuredStopDuration;
	private static int configuredStartupActivity = 0;

	@Override
	public void onCreate() {

		super.onCreate();
		// Exposes the inherited preferences through a static field so code without an application
		// reference can read them.
		shadowTrackerSettings = sharedPreferences;
		Log.d("MountainLineApplication", "MountainLineApplication");
		// Crash reporting is started before any session or network work.
		Fabric.with(this, new Crashlytics());

		// Replaces whatever session2 held with a new MLSession before the stored login is read.
		session2 = new MLSession();

		// restore saved credentials into the session, if any
        String username = sharedPreferences.getString("login_username", "");
        // Missing keys give empty strings, which the check below treats the same as no saved
        // login.
        String password = sharedPreferences.getString("login_password", "");
		

		
		// Both values must be non-empty; with either one missing the session is left without an
		// AuthParam.
		if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
		{
	        String guid = getString(R.string.app_id);
	        // The version sent is the package versionCode as a decimal string, for example "42";
	        // getAppVersion throws if the package cannot be found.
	        String version = getAppVersion();

			AuthParam authParam = new AuthParam(username, password, guid, version);
			session2.setAuthParam(authParam);
		}

	}

	/**
	 * True when the login session answers with a live session id (above 9999), logging in again
	 * when it has expired.
	 */
	public static boolean ensureSession() {
		// Makes no network call: true only when session2 exists and its id exceeds 9999, so an id
		// of 9999 or below, such as 0, counts as no session.
		return session2 != null && session2.getSessionId() > 9999;
	}

	public static String getPublicKey() {
		return publicKey;
	}
	
	public void checkSession(){
		// Returns at once; the server's answer is only acted on later, in onPostExecute on the
		// main thread.
		new UpdateSession().execute();
	}

	public int getStopReportDate(){
		// Stop, alert and vehicle day stamps default to 1 when unset, while the group, route,
		// stop-list and schedule stamps default to 0.
		return sharedPreferences.getInt(LASTSTOPREPORT, 1);
	}
	
	public int getAlertReportDate(){
		return sharedPreferences.getInt( LASTALERTREPORT, 1);
	}
	
	public int getVehicleListLastUpdateDate(){
		return sharedPreferences.getInt( LASTVEHICLELISTUPDATECHECK, 1);
	}
	
	@Override
	public void setVehicleListLastUpdateDate(int day){
		// Each setter writes one key and commits synchronously, so the new day is on disk before
		// the method returns.
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt( LASTVEHICLELISTUPDATECHECK, day);
		preferenceEditor.commit();
	}
	
	public int getGroupListLastUpdateDate(){
		return sharedPreferences.getInt(LASTGROUPLISTUPDATECHECK, 0);
	}
	
	public void setGroupListLastUpdateDate(int day){
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt( LASTGROUPLISTUPDATECHECK, day);
		preferenceEditor.commit();
	}

	public int getRouteListLastUpdatedDate(){
		return sharedPreferences.getInt(LASTROUTELISTUPDATECHECK, 0);
	}
	
	public void setRouteListLastUpdateDate(int day){
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt( LASTROUTELISTUPDATECHECK, day);
		preferenceEditor.commit();
	}
	
	public int getStopListLastUpdateDate(){
		return sharedPreferences.getInt(LASTSTOPLISTUPDATECHECK, 0);
	}
	
	public void setStopListLastUpdateDate(int day){
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt( LASTSTOPLISTUPDATECHECK, day);
		preferenceEditor.commit();
	}

	public int getScheduleListLastUpdateDate() {
        return sharedPreferences.getInt(LASTSCHEDULELISTUPDATECHECK, 0);
    }

    public void setScheduleListLastUpdateDate(int day) {
        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
        preferenceEditor.putInt( LASTSCHEDULELISTUPDATECHECK, day);
        preferenceEditor.commit();
    }
	
	public void updateUnitsUpdatedDate(int day){
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		// Stores the unit list day under its own key, separate from the vehicle list check day.
		preferenceEditor.putInt( LASTUNITLISTUPDATE, day);
		preferenceEditor.commit();		
	}
	
	public void updateStopReportDate(int day){
		sharedPreferences.edit().putInt(LASTSTOPREPORT, day).commit();
	}
	
	/**
	 * Writes the same key as setScheduleListLastUpdateDate, so either method moves the same stamp.
	 */
	public void updateSchedulesUpdateCheckDate(int day){
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt( LASTSCHEDULELISTUPDATECHECK, day);
		preferenceEditor.commit();
	}
	
	public void updateAlertReportDate(int day){
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt( LASTALERTREPORT, day);
		preferenceEditor.commit();
	}

	/**
	 * Runs the uC SOAP call off the main thread and hands the server's string result to
	 * onPostExecute; the Integer arguments are not read.
	 */
	private class UpdateSession extends AsyncTask<Integer, Void, String> {
		
		@Override
		protected String doInBackground(Integer... intentId) {		
			String METHOD_NAME = "uC";
			String SOAP_ACTION = "atti.cc/uC";
			// Result kept when any step throws, for example with no network; it matches neither
			// failed nor error, so a call that fails never triggers a logout.
			String rtn = "0:no location";
			try {
				
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				
				// add the request properties
				request.addProperty("s", session2.getSessionId());

				// SOAP 1.1 envelope with .NET-style encoding, carrying the session id as property
				// s.
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);
				
				// Endpoint URL comes from the url string resource.
				HttpTransportSE aTransport = new HttpTransportSE(getString(R.string.url));
				
				aTransport.call(SOAP_ACTION, envelope);		// when making the call, SOAP ACTION must be in the format: namespace + "/" + method name
				
				// get the response
				SoapObject body = (SoapObject) envelope.bodyIn;
				// The timestamp is updated only after uCResult was read, so a call that throws
				// leaves lastCallMadeAt unchanged.
				rtn = body.getPropertyAsString("uCResult");
				lastCallMadeAt = System.currentTimeMillis();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			return rtn;
		}
		
		@Override
		protected void onPostExecute(String response){
			// Exact, case-sensitive matches only; any other reply, including the default, leaves
			// the session alone.
			if ( response.compareTo("failed")==0 || response.compareTo("error")==0 ){
				Intent intent = new Intent();
				intent.setAction("com.zenvavel.shadowTrackerMobile.ACTION_LOGOUT");
				// Ordered broadcast, so receivers get it one at a time by priority; the null
				// argument means no permission is required to receive it.
				sendOrderedBroadcast(intent, null);
			}
		}
	}

	/**
	 * Synchronized on the class, so a reader on another thread sees the last value set through the
	 * setter.
	 */
	public static synchronized int getConfiguredSpeedUnit() {
		return configuredSpeedUnit;
	}

	public static synchronized void setConfiguredSpeedUnit(int configuredSpeedUnit) {
		MountainLineApplication.configuredSpeedUnit = configuredSpeedUnit;
	}

	public static synchronized int getConfiguredStopDuration() {
		return configuredStopDuration;
	}

	public static synchronized void setConfiguredStopDuration(int configuredStopDuration) {
		MountainLineApplication.configuredStopDuration = configuredStopDuration;
	}

	/**
	 * Unlike the two settings above, this pair is not synchronized.
	 */
	public static int getConfiguredStartupActivity() {
		return configuredStartupActivity;
	}

	public static void setConfiguredStartupActivity(int configuredStartupActivity) {
		MountainLineApplication.configuredStartupActivity = configuredStartupActivity;
	}

	@Override
	public String getAppVersion() {

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

			// Returns the integer versionCode, not the version name.
			return String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// Not finding its own package is treated as fatal and surfaces as an unchecked
			// exception.
			throw new RuntimeException("Could not get package name: " + e);
		}

	}

}
