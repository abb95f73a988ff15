/*
 * Android Application subclass that keeps process-wide state in static fields: in-memory lists of
 * vehicles, employees and instant messages, plus list timestamps and user settings stored in a
 * private SharedPreferences file. onCreate opens that file and loads the speed unit and stop
 * duration, so every static preference accessor needs onCreate to have run first, because
 * sharedPreferences is null until then. The lookup helpers scan the static lists linearly and
 * return the first match, or null. Each setting has an in-memory copy (set) apart from the stored
 * copy (save): a save does not change the in-memory value, and a set does not persist.
 */
package com.zenvavel.base.model;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenvavel.base.InstantMessage;
import com.zenvavel.base.R;
import com.zenvavel.base.util.Session2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseApplication extends Application {
	/**
	 * The RETRIEVED keys are the preference names that the vehicle and employee list accessors
	 * below read and write.
	 */
	public static final String VEHICLE_LIST_LAST_RETRIEVED = "com.zenvavel.shadowTrackerMobile.VEHICLE_LIST_LAST_RETRIEVED";
	public static final String EMPLOYEE_LIST_LAST_RETRIEVED = "com.zenvavel.shadowTrackerMobile.EMPLOYEE_LIST_LAST_RETRIEVED";
	public static final String VEHICLE_LIST_LAST_MODIFIED = "com.zenvavel.shadowTrackerMobile.VEHICLE_LIST_LAST_MODIFIED";
	public static final String EMPLOYEE_LIST_LAST_MODIFIED = "com.zenvavel.shadowTrackerMobile.EMPLOYEE_LIST_LAST_MODIFIED";
	public static final String VEHICLES_UPDATE_CHECK_ACTION = "com.zenvavel.shadowTrackerMobile.VEHICLES_UPDATE_CHECK_ACTION";
	public static final String VEHICLES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.VEHICLES_READY";
	public static final String EMPLOYEES_READY_ACTION = "com.zenvavel.shadowTrackerMobile.EMPLOYEES_READY";
	
	public static final String EMPLOYEES_UPDATE_CHECK_ACTION = "com.zenvavel.shadowTrackerMobile.EMPLOYEES_UPDATE_CHECK_ACTION";
	public static final String ENTITIES_UPDATE_CHECK_ACTION = "com.zenvavel.shadowTrackerMobile.ENTITIES_UPDATE_CHECK_ACTION";
	
	
	/**
	 * Preference keys for the unit list dates; LASTUNITLISTUPDATECHECK is written by both
	 * updateUnitsUpdatedCheckDate and setVehicleListLastUpdateDate.
	 */
	public static final String LASTUNITLISTUPDATE = "com.zenvavel.shadowTrackerMobile.lastUnitListUpdateDay";
	public static final String LASTUNITLISTUPDATECHECK = "com.zenvavel.shadowTrackerMobile.lastUnitListUpdateCheckDay";
	public static final String EMPLOYEELISTLASTMODIFIED = "com.zenvavel.shadowTrackerMobile.lastEmployeeListUpdateCheckDay";
	

	public static final String SCHEDULE_ROUTE_UPDATE_CHECK_ACTION = "com.zenvavel.shadowTrackerMobile.SCHEDULE_ROUTE_UPDATE_CHECK_ACTION";
	public static final String SCHEDULE_ROUTE_SCHEDULES_UPDATE_CHECK_ACTION = "com.zenvavel.shadowTrackerMobile.SCHEDULE_ROUTE_SCHEDULES_UPDATE_CHECK_ACTION";
	public static final String SCHEDULE_ROUTE_STOPS_UPDATE_CHECK_ACTION = "com.zenvavel.shadowTrackerMobile.SCHEDULE_ROUTE_STOPS_UPDATE_CHECK_ACTION";	
	public static final String APPVERSIONKEY = "com.zenvavel.shadowTrackerMobile.appVersion";

	public static final String TAG = "BaseApplication";
	
	public static Session2 session2 = null;
	/**
	 * volatile covers only the reference, so a list swapped in by one thread is seen by others;
	 * the ArrayList contents have no locking of their own, and the helpers below iterate them
	 * directly.
	 */
	public static volatile List<Vehicle> vehicleList = new ArrayList<Vehicle>();
	public static volatile List<InstantMessage> imList = new ArrayList<InstantMessage>();
	public static volatile List<Employee> employeeList = new ArrayList<Employee>();
	public static volatile String unitIdsString = "";
	public static int driverEntityId;
	
	private static int todayZero;
	
	protected static Long sessionId = null;
	
	private static int configuredStartupActivity = 0;
	private static int configuredSpeedUnit = 0;
	/**
	 * This default holds only until onCreate, which replaces it with the stored stop_duration, or
	 * 60 when none is stored.
	 */
	private static int configuredStopDuration = 300;
	
	protected static SharedPreferences sharedPreferences = null;
	
	public static boolean debug = false;

	@Override
	public void onCreate() {
		super.onCreate();
		String preferenceFile = getResources().getString(R.string.preference_file);
		// This must be assigned before any static accessor runs, because every preference getter
		// and setter below dereferences this field.
		sharedPreferences = getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);

		configuredSpeedUnit = sharedPreferences.getInt("speed_unit", 0);
		// The startup activity is not read here, so configuredStartupActivity stays 0 until
		// setConfiguredStartupActivity is called.
		configuredStopDuration = sharedPreferences.getInt("stop_duration", 60);
	}
	
	/**
	 * Sums each employee's own unread count; an empty employee list gives 0.
	 */
	public static int getTotalUnreadMessageCount() {
		int totalUnreadMessageCount = 0;
		for (Employee employee : employeeList) {
			totalUnreadMessageCount += employee.getUnreadMessageCount();
		}
		return totalUnreadMessageCount;
	}

	/**
	 * Starts from 0, so no employees or only non-positive timestamps give 0; timestamps 120, 450
	 * and 300 give 450.
	 */
	public static int getMostRecentInstantMessageTimestamp() {
		int mostRecentTimestamp = 0;
		for (Employee employee : employeeList) {
			int lastTimestamp = employee.getLastInstantMessageTimestamp();
			if (mostRecentTimestamp < lastTimestamp) {
				mostRecentTimestamp = lastTimestamp;
			}
		}
		return mostRecentTimestamp;
	}

	public static Vehicle getUnitByUnitId(int unitId) {
		Vehicle chosenUnit = null;
		for (Vehicle currentUnit : vehicleList) {
			if (currentUnit.getUnitId() == unitId) {
				chosenUnit = currentUnit;
				break;
			}
		}
		return chosenUnit;
	}

	/**
	 * Takes an Employee despite its name and compares each message's driver id with the employee
	 * id; a null employee yields an empty list, never null.
	 */
	public static List<InstantMessage> getInstantMessagesByEmployeeId(Employee employee) {
		List<InstantMessage> matchedMessages = new ArrayList<InstantMessage>();
		if (employee != null) {
			for (InstantMessage message : imList) {
				if (message.getDriverId() == employee.getEmployeeId()) {
					matchedMessages.add(message);
				}
			}
		}
		return matchedMessages;
	}

	
	/**
	 * Vehicles with no employee attached are skipped; the first vehicle whose employee has the id
	 * wins, else null.
	 */
	public static Vehicle getUnitByEmployeeId(int employeeId) {
		Vehicle matchedVehicle = null;
		for (Vehicle vehicle : vehicleList) {
			Employee employee = vehicle.getEmployee();
			if (employee != null) {
				if (employee.getEmployeeId() == employeeId) {
					matchedVehicle = vehicle;
					break;
				}
			}
		}
		return matchedVehicle;
	}

	public static Employee getEmployeeByEmployeeId(int employeeId) {
		Employee employee = null;
		for (Iterator<Employee> employeeIterator = employeeList.iterator(); employeeIterator.hasNext();) {
			employee = employeeIterator.next();
			if (employee.getEmployeeId() == employeeId) {
				return employee;
			}
		}
		return null;
	}

	/**
	 * Stores the value under any key the caller chooses, and commit writes it before returning.
	 * setLastModified does the same thing, so the two differ only in the keys callers pass.
	 */
	public static void setLastRetrieved(String listName, int listTime) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(listName, listTime);
		editor.commit();
	}

	/**
	 * Returns 0 for a key that was never stored, which callers can't tell apart from a stored 0.
	 */
	public static int getLastRetrieved(String listName) {
		return sharedPreferences.getInt(listName, 0);
	}

	public static void setLastModified(String listName, int listTime) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(listName, listTime);
		editor.commit();
	}
	
	public static int getLastModified(String listName) {
		return sharedPreferences.getInt(listName, 0);
	}
	
	public static int getVehicleListLastRetrieved() {
		return sharedPreferences.getInt(BaseApplication.VEHICLE_LIST_LAST_RETRIEVED, 0);
	}

	public static void setVehicleListLastRetrieved(int listTime) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(BaseApplication.VEHICLE_LIST_LAST_RETRIEVED, listTime);
		editor.commit();
	}
	
	public static int getEmployeeListLastRetrieved() {
		return sharedPreferences.getInt(BaseApplication.EMPLOYEE_LIST_LAST_RETRIEVED, 0);
	}

	public static void setEmployeeListLastRetrieved(int listTime) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(BaseApplication.EMPLOYEE_LIST_LAST_RETRIEVED, listTime);
		editor.commit();
	}
	
	/**
	 * The context argument is not used; the value goes to the preferences opened in onCreate.
	 */
	public static void setEmployeeListLastModified(Context context, int listDate) {
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt(EMPLOYEELISTLASTMODIFIED, listDate);
		preferenceEditor.commit();
	}

	public static int getUnitsUpdatedDate(Context context) {
		return sharedPreferences.getInt(LASTUNITLISTUPDATE, 0);
	}

	/**
	 * This is an instance method, unlike its neighbours, and it writes LASTUNITLISTUPDATECHECK,
	 * the same key that updateUnitsUpdatedCheckDate writes and getUnitsUpdatedCheckDate reads.
	 */
	public void setVehicleListLastUpdateDate(int newDate) {
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt(LASTUNITLISTUPDATECHECK, newDate);
		preferenceEditor.commit();
	}

	public static void updateUnitsUpdatedDate(Context context, int newDate) {
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt(LASTUNITLISTUPDATE, newDate);
		preferenceEditor.commit();
	}

	public static int getUnitsUpdatedCheckDate(Context context) {
		return sharedPreferences.getInt(LASTUNITLISTUPDATECHECK, 0);
	}

	public static void updateUnitsUpdatedCheckDate(Context context, int newDate) {
		SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
		preferenceEditor.putInt(LASTUNITLISTUPDATECHECK, newDate);
		preferenceEditor.commit();
	}
	
	/**
	 * The speed unit and stop duration getters and setters synchronize on BaseApplication.class,
	 * so readers see the latest set value.
	 */
	public static synchronized int getConfiguredSpeedUnit() {
		return configuredSpeedUnit;
	}

	public static synchronized void setConfiguredSpeedUnit(int speedUnit) {
		BaseApplication.configuredSpeedUnit = speedUnit;
	}

	/**
	 * Only persists the value: getConfiguredSpeedUnit changes only through setConfiguredSpeedUnit,
	 * so callers that want both effects must call both methods.
	 */
	public static synchronized void saveConfiguredSpeedUnit(int speedUnit) {
		sharedPreferences.edit().putInt("speed_unit", speedUnit).commit();
	}
	
	public static synchronized int getConfiguredStopDuration() {
		return configuredStopDuration;
	}

	public static synchronized void setConfiguredStopDuration(int stopDuration) {
		BaseApplication.configuredStopDuration = stopDuration;
	}

	public static void saveConfiguredStopDuration(int stopDuration) {
		sharedPreferences.edit().putInt("stop_duration", stopDuration).commit();
	}
	
	/**
	 * Not synchronized, unlike the speed unit and stop duration accessors.
	 */
	public static int getConfiguredStartupActivity() {
		return configuredStartupActivity;
	}

	public static void setConfiguredStartupActivity(int startup_activity) {
		BaseApplication.configuredStartupActivity = startup_activity;
	}
	
	/**
	 * Writes startup_activity, a key that onCreate does not load back.
	 */
	public static void saveConfiguredStartupActivity(int startup_activity) {
		sharedPreferences.edit().putInt("startup_activity", startup_activity).commit();
	}

	/**
	 * Held only in memory; it is 0 in each new process until setTodayZero is called.
	 */
	public static int getTodayZero() {
		return todayZero;
	}

	public static void setTodayZero(int todayZero) {
		BaseApplication.todayZero = todayZero;
	}

	/**
	 * Walks imList from its end and returns the first nonzero timestamp it finds, so the result
	 * depends on list order rather than being a maximum. For example, timestamps 100, 250, 0 give
	 * 250, because the trailing 0 is skipped. An empty list gives 0.
	 */
	public static int getMostRecentReadMessageTimestamp() {
		int mostRecentTimestamp = 0;
			for (int i = BaseApplication.imList.size() - 1; i >= 0; i--) {
				InstantMessage im = BaseApplication.imList.get(i);
				if (im.getTimestamp() != 0) {
					mostRecentTimestamp = im.getTimestamp();
					break;
				}
			}
		return mostRecentTimestamp;
	}
	
	/**
	 * Keeps the vehicles whose employee exists and has a non-empty full name, collecting them in a
	 * new list and leaving vehicleList untouched.
	 */
	public static List<Vehicle> getVehiclesHavingDriver() {
		List<Vehicle> vehiclesHavingDriver = new ArrayList<Vehicle>();
		for (Vehicle vehicle : vehicleList) {
			Employee employee = vehicle.getEmployee();
			if (employee != null) {
				if (!employee.getFullName().equals("")) {
					vehiclesHavingDriver.add(vehicle);
				}
			}
		}
		return vehiclesHavingDriver;
	}
	
	/**
	 * Routes each message through vehicleList, so a message whose driver is on no vehicle is
	 * attached to no one. The receiving employee is the one the vehicle holds, not an entry looked
	 * up in employeeList.
	 */
	public static void loadMessagesIntoEmployees() {
		for (InstantMessage im : imList) {
			Vehicle matchedUnit = Vehicle.getUnitByEmployeeId(vehicleList, im.getDriverId());
			if (matchedUnit != null) {
				Employee employee = matchedUnit.getEmployee();
				if (employee != null) {
					employee.getMessages().add(im);
				}
			}
		}
	}
	
	/**
	 * Unlike loadMessagesIntoEmployees, this looks the employee up in employeeList. It returns the
	 * message id only when addMessage reports the message was added, and 0 for a null message, an
	 * unknown driver or a rejected add.
	 */
	public static long addMessageToEmployee(InstantMessage message) {
		long msgId = 0;
		if (message != null) {
			Employee employee = getEmployeeByEmployeeId(message.getDriverId());
			if (employee != null) {
				boolean added = employee.addMessage(message);
				if (added) {
					msgId = message.getMessageId();
				}
			}
		}
		return msgId;
	}

	/**
	 * Counts messages in imList whose read timestamp is 0, apart from the per-employee counts
	 * summed by getTotalUnreadMessageCount.
	 */
	public static int getUnreadMessageCountOld() {
		int unreadMessageCount = 0;
		for (InstantMessage message : imList) {
			if (message.getReadTimestamp() == 0) {
				unreadMessageCount++;
			}
		}
		return unreadMessageCount;
	}

	/**
	 * Returns this package's versionCode as a decimal string; a NameNotFoundException is rethrown
	 * as an unchecked RuntimeException.
	 */
	public String getAppVersion() {
    	try {
	 		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
	 		return String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
    }

	
}
