/*
 * Holds one tracked unit's identity, last reported position, speed, course, status blocks,
 * assigned Employee and its track, alert and daily-track lists, and carries it between Android
 * components through Parcelable or Java serialization. Instances come from a record string split
 * by StringUtils.pipePattern, a copy of another instance, or a Parcel. Static lookups find a unit
 * in a list by unit id or by employee id, and one overload searches the shared
 * BaseApplication.vehicleList. Daily tracks are appended in chunks, and cutoff marks where the
 * latest chunk starts so that only that chunk is returned by the latest-track methods.
 */
package com.zenvavel.base.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenvavel.base.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a Vehicle object
 *
 */
public class Vehicle implements Serializable, Parcelable {
	
	private static final long serialVersionUID = -8867840569425530246L;
	
	private long id;
	private int unitId; 
	private int unitGroupId;
	private int isRealtime;
	private String unitName;
	private String location = "";
	private short speed = 0;
	private short course = 0;
	private float latitude = 0;
	private float longitude = 0;
	private int updateTime; 
	private int moveTime;
	private short evmBlock1 = 0;
	private short evmBlock2 = 0;
	private Employee employee = null;
	private List<Track> tracks = new ArrayList<Track>();
	private List<Alert> alerts = new ArrayList<Alert>();
	private List<SpeedViolationTrack> violationTracks = new ArrayList<SpeedViolationTrack>();
	private List<DailyTrack> dailyTracks = null;	// Daily tracks - null until set or added
	
	/**
	 * Set by addDailyTracks to the list size before the append and reset to 0 by setDailyTracks;
	 * it must stay within 0..dailyTracks.size() or subList in getLatestDailyTracks throws, and
	 * being public it can be written from outside without that check.
	 */
	public int cutoff = 0;		// Index in dailyTracks where the most recently added chunk starts
	private int unitType = 0;
	
	public Vehicle() {}
	
	/**
	 * Shorts come back as ints and are narrowed; the employee is kept only when the deserialized
	 * object is an Employee. The track, alert and violation lists are not read, so they start
	 * empty, dailyTracks stays null and cutoff is 0.
	 */
	private Vehicle(Parcel in) {
		// Order of reading the parceled data is important here as they go just like a FIFO stack
		id = in.readLong();
		unitId = in.readInt();
		unitGroupId = in.readInt();
		isRealtime = in.readInt();
		unitName = in.readString();
		location = in.readString();
		speed = (short) in.readInt();
		course = (short) in.readInt();
		latitude = in.readFloat();
		longitude = in.readFloat();
		updateTime = in.readInt();
		moveTime = in.readInt();
		evmBlock1 = (short) in.readInt();
		evmBlock2 = (short) in.readInt();
		Object obj = in.readSerializable();
		if (obj != null && obj instanceof Employee)
			employee = (Employee) obj;
		unitType = in.readInt();
	}
	
	/**
	 * Copies the scalar fields, employee and unitType, but tracks and violationTracks become the
	 * same List objects as in v, so changes through one vehicle show in the other; evmBlock1,
	 * evmBlock2, alerts, dailyTracks and cutoff keep their initial values.
	 */
	public Vehicle(Vehicle v) {
		this.id = v.getId();
		this.unitId = v.getUnitId();
		this.unitGroupId = v.getUnitGroupId();
		this.isRealtime = v.getIsRealtime();
		this.unitName = v.getUnitName();
		this.location = v.getLocation();
		this.speed = v.getSpeed();
		this.course = v.getCourse();
		this.latitude = v.getLatitude();
		this.longitude = v.getLongitude();
		this.updateTime = v.getUpdateTime();
		this.moveTime = v.getMoveTime();
		this.employee = v.getEmployee();
		this.tracks = v.getTracks();
		this.violationTracks = v.getSpeedViolationTracks();
		this.unitType = v.getUnitType();
	}
	
	/**
	 * The first five parts of the split are taken as unitId, unitName, unitGroupId, isRealtime and
	 * unitType, e.g. parts 12, Tug A, 3, 1, 10 set those fields in that order. Null leaves every
	 * field at its default; fewer than five parts throws ArrayIndexOutOfBoundsException and a
	 * non-numeric number field throws NumberFormatException.
	 */
	public Vehicle(String strVessels) {
		if (strVessels != null) {
			String[] s = StringUtils.pipePattern.split(strVessels);
			this.unitId = Integer.parseInt(s[0]);
			this.unitName = s[1];
			this.unitGroupId = Integer.parseInt(s[2]);
			this.isRealtime = Integer.parseInt(s[3]);
			this.unitType = Integer.parseInt(s[4]);
		}
	}
	
	@Override
	public String toString() {
	    return (unitId + "," + unitName + "," + unitType); 
	}
	
	/**
	 * Uses the speed converted with the app-wide configured unit, not the raw stored value.
	 */
	public String toString2() {
	    return (unitName + "," + getConvertedSpeed() + "," + latitude + "," + longitude); 
	}
	
	/**
	 * Given the specified list of vehicles, check every vehicle in that list
	 * to see if it matches an incoming unit id.
	 * 
	 * Method assumes that every unit/vessel has a unique unit ID
	 * 
	 * @param vehicles The complete list of vehicles to iterate through
	 * @param sentUnitId The unit ID to match with each vehicle
	 * @return null if no matching vehicle is found. Otherwise, the vehicle in the list
	 */
	public static Vehicle getUnitByUnitId(List<Vehicle> vehicles, int sentUnitId) {
		// Returns the first match in iteration order; an empty list gives null and a null list
		// throws NullPointerException.
		Vehicle chosenUnit = null;
		Vehicle currentUnit = null;
		for (Iterator<Vehicle> iterator = vehicles.iterator(); iterator.hasNext();) {
			currentUnit = iterator.next();
			int i = currentUnit.getUnitId();
			if (i == sentUnitId) {
				chosenUnit = currentUnit;
				break;
			}
		}
		return chosenUnit;
	}
	
	public static int getUnitIndexByUnitId(List<Vehicle> vehicles, int sentUnitId) {
		// Linear scan returning the position of the first vehicle with this id, or -1 when none
		// matches or the list is empty.
		for (int i = 0, n = vehicles.size(); i < n; i++) {
			if (vehicles.get(i).getUnitId() == sentUnitId)
				return i;
		}
		return -1;
	}
	
	public static Vehicle getUnitByEmployeeId(List<Vehicle> vehicles, int employeeId) {
		Vehicle chosenUnit = null;
		Vehicle currentUnit;
		Employee e;
		// Vehicles with no employee are skipped; null means no vehicle's employee has this id.
		for (Iterator<Vehicle> iterator = vehicles.iterator(); iterator.hasNext();) {
			currentUnit = iterator.next();
			e = currentUnit.getEmployee();
			if (e != null && e.getEmployeeId() == employeeId) {
				chosenUnit = currentUnit;
				break;
			}
		}
		return chosenUnit;
	}
	
	
	/**
	 * Given the unit ID, return a relevant Vehicle instance from the list.
	 * Method assumes that every unit/vessel has a unique unit ID
	 * 
	 * @param sentUnitId The unit ID to match with each vehicle in vehicleList
	 * @return null if no matching vehicle is found. Otherwise, the vehicle instance in the list
	 */
	public static Vehicle getUnitByUnitId(int sentUnitId) {
		Vehicle chosenUnit = null;
		Vehicle currentUnit = null;
		// Same search as the list overload but over the shared BaseApplication.vehicleList, so the
		// result depends on what that list holds at call time.
		for (Iterator<Vehicle> iterator = BaseApplication.vehicleList.iterator(); iterator.hasNext();) {
			currentUnit = iterator.next();
			int i = currentUnit.getUnitId();
			if (i == sentUnitId) {
				chosenUnit = currentUnit;
				break;
			}
		}
		return chosenUnit;
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public int getUnitId() {
		return unitId;
	}
	
	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}
	
	public int getUnitGroupId() {
		return unitGroupId;
	}
	
	public void setUnitGroupId(int unitGroupId) {
		this.unitGroupId = unitGroupId;
	}
	
	public int getIsRealtime() {
		return isRealtime;
	}
	
	public void setIsRealtime(int isRealtime) {
		this.isRealtime = isRealtime;
	}
	
	public String getUnitName() {
		return unitName;
	}
	
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public short getSpeed() {
		return speed;
	}
	
	public short getConvertedSpeed() {
		// Unit 1 from BaseApplication.getConfiguredSpeedUnit multiplies by 1.852, any other value
		// by 1.1507, and the cast truncates toward zero: speed 10 gives 18.52 → 18 for unit 1 and
		// 11.507 → 11 otherwise.
		double sp = speed;
		if (BaseApplication.getConfiguredSpeedUnit() == 1) {
			// knots to km/h
			sp *= 1.852;
		} else {
			// knots to mph
			sp *= 1.1507;
		}
		return (short) sp;
	}
	
	public short getConvertedSpeed(int speedUnit) {
		// Same conversion as getConvertedSpeed() but with the unit passed in instead of read from
		// BaseApplication.
		double sp = speed;
		if (speedUnit == 1) {
			// knots to km/h
			sp *= 1.852;
		} else {
			// knots to mph
			sp *= 1.1507;
		}
		return (short) sp;
	}
	
	public void setSpeed(short speed) {
		this.speed = speed;
	}
	
	public void setCourse(short course) {
		this.course = course;
	}
	
	public short getCourse() {
		return course;
	}
	
	public short getCourseInDegree() {
		// Multiplies before dividing so integer arithmetic loses precision only at the final
		// division: 127 gives 45720/254 = 180, 254 gives 360, and 1 gives 1.
		return (short)(course * 360 / 254); 
	}
	
	public float getLatitude() {
		return latitude;
	}
	
	public void setLatitude(float latitude) {
		this.latitude = latitude ;
	}
	
	public float getLongitude() {
		return longitude;
	}
	
	public void setLongitude(float longitude) {
		this.longitude = longitude; 
	}
	
	public int getUpdateTime() {
		return updateTime;
	}
	
	public void setUpdateTime(int updateTime) {
		this.updateTime = updateTime;
	}
	
	public int getMoveTime() {
		return moveTime;
	}
	
	public void setMoveTime(int moveTime) {
		this.moveTime = moveTime;
	}
	
	public void setUnitType(int unitType) {
		this.unitType = unitType;
	}
	
	public int getUnitType() {
		return this.unitType;
	}
	
	public void setEvmBlock1(short evmBlock1) {
		this.evmBlock1 = evmBlock1;
	}
	
	public short getEvmBlock1() {
		return evmBlock1;
	}
	
	public void setEvmBlock2(short evmBlock2) {
		this.evmBlock2 = evmBlock2;
	}
	
	public short getEvmBlock2() {
		return evmBlock2;
	}
	
	public boolean isIgnitionOn() {
		boolean ignitionState = false;
		String strBinaryString;
		// For unitType 10 the result is true exactly when evmBlock1 is positive, since
		// Integer.toBinaryString of any positive number starts with '1'; zero and negatives give
		// false. For every other type only evmBlock2 equal to 9 (binary 1001) gives true.
		if(unitType == 10) {
			if (evmBlock1 > 0) {
				strBinaryString = Integer.toBinaryString(evmBlock1);
				if (!TextUtils.isEmpty(strBinaryString)) {
					ignitionState = strBinaryString.charAt(0) == '1';
				}
			}
		} else {
			if (evmBlock2 == 9) {
				strBinaryString = Integer.toBinaryString(evmBlock2);
				if (!TextUtils.isEmpty(strBinaryString)) {
					ignitionState = strBinaryString.charAt(0) == '1';
				}
			}
		}
		return ignitionState;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}
	
	public Employee getEmployee() {
		return this.employee;
	}
	
	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;
	}
	
	public List<Track> getTracks() {
		return this.tracks;
	}
	
	public void setSpeedViolationTracks(List<SpeedViolationTrack> violationTracks) {
		this.violationTracks = violationTracks;
	}
	
	public List<SpeedViolationTrack> getSpeedViolationTracks() {
		return this.violationTracks;
	}
	
	public void setAlerts(List<Alert> alerts) {
		this.alerts = alerts;
	}
	
	public List<Alert> getAlerts() {
		return this.alerts;
	}
	
	public void setDailyTracks(List<DailyTrack> dailyTracks) {
		// Stores the given list itself, not a copy; resetting cutoff to 0 makes the whole new list
		// count as the latest chunk.
		this.dailyTracks = dailyTracks;
		this.cutoff = 0; 
	}
	
	public void addDailyTracks(List<DailyTrack> dailyTracks) {
		if (this.dailyTracks == null)
			this.dailyTracks = new ArrayList<DailyTrack>();
		// Recording the size before appending puts the new chunk at cutoff..size-1: with 5
		// existing tracks and 3 added, cutoff becomes 5 and getLatestDailyTracks returns the last
		// 3. A null argument throws from addAll after cutoff has already moved, and a list set
		// through setDailyTracks must support addAll.
		cutoff = this.dailyTracks.size();
		this.dailyTracks.addAll(dailyTracks);
	}
	
	public List<DailyTrack> getDailyTracks() {
		return this.dailyTracks;
	}
	
	public List<DailyTrack> getLatestDailyTracks() {
		List<DailyTrack> ddTracks = new ArrayList<DailyTrack>();
		// subList returns a view backed by dailyTracks rather than a copy, so structural changes
		// to dailyTracks afterwards invalidate it; a null or empty list yields a new empty list.
		if (dailyTracks != null && !dailyTracks.isEmpty())
			ddTracks = dailyTracks.subList(cutoff, dailyTracks.size());
		return ddTracks;
	}
	
	public String getLatestDailyTracksJSON() {
		// Wraps the latest chunk's formatted latitude-space-longitude pairs in single quotes,
		// comma-separated with none after the last pair; two tracks give 'lat1 lon1,lat2 lon2' and
		// an empty chunk gives ''.
		StringBuilder latestDailyTracks = new StringBuilder("'");
		DailyTrack ddTrack;
		List<DailyTrack> ddTracks = getLatestDailyTracks();
		for (int i = 0; i < ddTracks.size(); i++) {
			ddTrack = ddTracks.get(i);
			latestDailyTracks.append(ddTrack.getFormattedLat()).append(" ").append(ddTrack.getFormattedLon());
			if (i < ddTracks.size() - 1)
				latestDailyTracks.append(",");
		}
		latestDailyTracks.append("'");
		return latestDailyTracks.toString();
	}
	
	public boolean displaced(Vehicle v) {
		boolean displaceState = false;
		// Exact float comparison, so any difference in either coordinate counts; a null v counts
		// as not displaced.
		if (v != null) {
			displaceState = this.latitude != v.getLatitude() || this.longitude != v.getLongitude();
		}
		return displaceState;
	}
	
	public boolean hasDataChanged(Vehicle v) {
		boolean dataChanged = false;
		// Beyond position, also compares speed, course and both status blocks; times, location,
		// name and employee are ignored.
		if (v != null) {
			dataChanged = (this.latitude != v.getLatitude() || this.longitude != v.getLongitude()
					|| this.speed != v.getSpeed()
					|| this.course != v.getCourse()
					|| this.evmBlock1 != v.getEvmBlock1()
					|| this.evmBlock2 != v.getEvmBlock2());
		}
		return dataChanged;
	}
	
	public boolean displayable() {
		// Either coordinate being exactly 0, including the initial value, makes the unit not
		// displayable.
		return (latitude != 0 && longitude != 0);
	}
	
	
	
	/** Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}
	

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must write in the same order Vehicle(Parcel) reads; the lists and cutoff are not
		// written, so a receiver gets empty lists and a null dailyTracks.
		dest.writeLong(id);
		dest.writeInt(unitId);
		dest.writeInt(unitGroupId);
		dest.writeInt(isRealtime);
		dest.writeString(unitName);
		dest.writeString(location);
		dest.writeInt(speed);		// upcasts to int. See Vehicle(Parcel)
		dest.writeInt(course);		// upcasts to int. See Vehicle(Parcel)
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeInt(updateTime);
		dest.writeInt(moveTime);
		dest.writeInt(evmBlock1);	// upcasts to int. See Vehicle(Parcel)
		dest.writeInt(evmBlock2);	// upcasts to int. See Vehicle(Parcel)
		// Always written, even when null, so the reader stays aligned
		dest.writeSerializable(employee);
		dest.writeInt(unitType);
	}
	
	/**
	 * createFromParcel delegates to the private Parcel constructor, which is the only way that
	 * constructor is reached.
	 */
	public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
		public Vehicle createFromParcel(Parcel in) {
			return new Vehicle(in);
		}
		
		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};
}
