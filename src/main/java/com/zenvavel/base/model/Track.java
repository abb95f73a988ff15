/*
 * Represents one reported position of a unit: coordinates in a Point plus time stamp, speed,
 * course, stop duration, address and nearby map entities. A track is built from values, copied
 * from another track, parsed from a delimited row, or made from float or scaled int coordinates.
 * Getters then turn the raw stop duration, speed and time stamp into display strings or units. The
 * speed conversion depends on BaseApplication's configured speed unit.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;
import com.zenvavel.base.util.ZENVAVELTime;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Track implements Serializable {
	private static final String TAG = "Track";

	private static final long serialVersionUID = 1L;
	protected int unitId;
	protected int gid;
	protected int datestamp;
	protected int speed;
	protected int course;
	protected int stopDuration;
	protected Point point = null;
	protected String address = "";
	protected List<MapEntity> proximatedLocations = new ArrayList<MapEntity>();
	protected static Track[] stopReportTracks;
	protected static DecimalFormat df = null;

	static {
		// Shared formatter fixed to exactly five fraction digits, set up once when the class
		// loads.
		df = (DecimalFormat) NumberFormat.getInstance();
		df.setMinimumFractionDigits(5);
		df.setMaximumFractionDigits(5);
	}

	public Track() {
	}

	public Track(int unitId, int gId, Point point, int datestamp, int speed,
			int course, String address) {
		this.unitId = unitId;
		this.gid = gId;
		this.point = point;
		this.datestamp = datestamp;
		this.speed = speed;
		this.course = course;
		this.address = address;
	}

	public Track(Point point) {
		this.point = point;
	}

	/**
	 * Copies fields one by one. point refers to the same Point object as the source's point.
	 * proximatedLocations is not copied, so the new track starts with its own empty list.
	 */
	public Track(Track track) {
		this.gid = track.getGid();
		this.unitId = track.getUnitId();
		this.datestamp = track.getDatestamp();
		this.point = track.getPoint();
		this.speed = track.getSpeed();
		this.course = track.getCourse();
		this.stopDuration = track.getStopDuration();
		this.address = track.getAddress();
	}

	public Track(String rowData) {
		if (rowData != null) {
			// Only a too-short row is caught: fields parsed so far keep their values, the rest
			// stay at their defaults, and a warning is logged. A non-numeric field still throws
			// NumberFormatException.
			try {
				String[] fields = StringUtils.pipePattern.split(rowData);

				this.unitId = Integer.parseInt(fields[0]);
				this.point = new Point(fields[1], fields[2]);
				this.datestamp = Integer.parseInt(fields[3]);
				this.speed = Integer.parseInt(fields[4]);
				this.course = Integer.parseInt(fields[5]);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.w(TAG, e.getMessage());
			}
		}

	}

	public Track(float lat, float lon) {
		this(new Point(lat, lon));
	}

	public Track(int lat, int lon) {
		// Int coordinates are scaled by 100000, so 4512345 becomes 45.12345.
		this(new Point(lat / 100000.0f, lon / 100000.0f));
	}

	@Override
	public String toString() {
		// Needs a non-null point, since point.toString() is called directly.
		return this.gid + "," + this.unitId + "," + this.point.toString()
				+ "," + this.datestamp + "," + this.speed + "," + this.course
				+ "," + address;
	}

	public String getFormattedDuration() {
		// stopDuration is treated as seconds, and leftover seconds are dropped. For example, 7530
		// gives 125 minutes, which is 2 hours and 5 minutes, printed as "2:05".
		int durationMinutes = this.stopDuration / 60;
		int hours = durationMinutes / 60;
		int minutes = durationMinutes - (hours * 60);

		return String.format(Locale.getDefault(), "%01d:%02d", hours, minutes);
	}

	public String getFormattedTimestamp() {
		return ZENVAVELTime.getLocalDateFromGMTSeconds(datestamp);
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public Point getPoint() {
		return point;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public int getDatestamp() {
		return datestamp;
	}

	public void setDatestamp(int datestamp) {
		this.datestamp = datestamp;
	}

	public int getSpeed() {
		return speed;
	}

	public int getConvertedSpeed() {
		// For example, 2000 gives 20.0, then 37.04 and finally 37 with unit 1, or 23.014 and
		// finally 23 otherwise. The cast truncates rather than rounds.
		double convertedSpeed = speed / 100.0;
		// speed is stored in hundredths of knots; unit 1 converts to km/h, otherwise to mph
		if (BaseApplication.getConfiguredSpeedUnit() == 1) {
			convertedSpeed *= 1.852;
		} else {
			convertedSpeed *= 1.1507;
		}

		return (int) convertedSpeed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getCourse() {
		return course;
	}

	public void setCourse(int course) {
		this.course = course;
	}

	public void setStopDuration(int stopDuration) {
		this.stopDuration = stopDuration;
	}

	public int getStopDuration() {
		return this.stopDuration;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setProximatedLocations(List<MapEntity> proximatedLocations) {
		this.proximatedLocations = proximatedLocations;
	}

	public List<MapEntity> getProximatedLocations() {
		return proximatedLocations;
	}

	public String toJSON() {
		// Stays null when there is no point.
		String toJSON = null;

		if (point != null) {
			toJSON = point.toJSON();
		}

		return toJSON;
	}
}
