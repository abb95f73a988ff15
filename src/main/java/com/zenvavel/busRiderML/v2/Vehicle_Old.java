/*
 * Serializable vehicle record that can be built from one pipe-separated row holding unit id, name,
 * group id and realtime flag, in that order. Getters and setters hold location, speed, course and
 * times, and getSpeed and getCourseInDegree convert the stored values when read. getUnitByUnitId
 * searches the application's shared list of Vehicle objects, not instances of this class.
 */
package com.zenvavel.busRiderML.v2;

import com.zenvavel.base.model.Vehicle;
import com.zenvavel.busRiderML.v2.util.StringUtils;

import java.io.Serializable;

public class Vehicle_Old implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable after class changes.
	 */
	private static final long serialVersionUID = -8867840569425530246L;
	public int unitId;
	public int unitGroupId;
	private long id;
	public String unitName;
	public int isRealtime;
	public String location = "...";
	private short speed = 0;
	private short course = 0;
	private float latitude = 0f;
	private float longitude = 0f;
	private int updateTime;
	private int moveTime;
	public Vehicle_Old(String vehicleRow) {
		// A null row, as from the no-argument constructor, leaves every field at its default. A
		// row with fewer than four fields, or non-numeric ids, throws.
		if (vehicleRow != null) {
			String[] fields = StringUtils.pipePattern.split(vehicleRow);
			this.unitId = Integer.parseInt(fields[0]);
			this.unitName = fields[1];
			this.unitGroupId = Integer.parseInt(fields[2]);
			this.isRealtime = Integer.parseInt(fields[3]);
		}
	}
	@Override
	public String toString() {
		return unitName;
	}
	public Vehicle_Old() {
		this(null);
	}
	
	/**
	 * Linear scan that returns the first match, or null when no vehicle has the id.
	 */
	public static Vehicle getUnitByUnitId(int sentUnitId) {
		Vehicle chosenUnit = null;
		for (Vehicle currentUnit : MountainLineApplication.vehicleList) {
			if (currentUnit.getUnitId() == sentUnitId) {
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
		return this.location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public short getSpeed() {
		// Stored speed is scaled on each read: by 1.8520 when the configured unit is 1, otherwise
		// by 1.1507, then truncated, so a stored 10 reads as 18 or 11. The setter stores the raw
		// value, so reading and then setting scales twice.
		double convertedSpeed = this.speed;
		if (MountainLineApplication.getConfiguredSpeedUnit() == 1) {
			convertedSpeed *= 1.8520;
		} else {
			convertedSpeed *= 1.1507;
		}
		return (short) convertedSpeed;
	}
	public void setSpeed(short speed) {
		this.speed = speed;
	}
	public void setCourse(short course) {
		this.course = course;
	}
	public short getCourse() {
		return this.course;
	}
	public short getCourseInDegree() {
		// Integer math: 127 gives 127 * 360 / 254 = 180.
		return (short) (course * 360 / 254);
	}
	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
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
}
