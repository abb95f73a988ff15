package com.zenvavel.busRiderML.v2.model;

import com.zenvavel.busRiderML.v2.util.StringUtils;

import java.io.Serializable;
import java.util.Calendar;

/**
 * The Route's schedule information
 */
public class Schedule_Old implements Serializable {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Route Identification number
	 */
	private int routeId = 0;

	/**
	 * Unit Identification number (currently as single tag id)
	 */
	private int unitId = 0;

	/**
	 * The time of day (in number of seconds since midnight) when the unit/route is on service
	 */
	private long startTime = 0;

	/**
	 * The time of day (in number of seconds since midnight) when the unit/route goes off service
	 */
	private long endTime = 0;

	/**
	 * The on service days in every week (eg: 'M,Tu,W,Th,F,Sa,Su' each letter is the day where the unit is on service)
	 */
	private String activeDays = null;
	
	/**
	 *  Service In indicator (service in = 1, service out = 0)
	 */
	private int inService = 0;

	/**
	 * Last modified date of the route
	 */
	private int lastModified = 0;

	/** 
	 * Construct route schedule with RouteID, unitID, startTime, endTime, activeDays and inService information.
	 * 
	 * @param rowData Route information in pipe (|) delimited string format
	 */
	public Schedule_Old(String rowData) {
		// With fewer than six fields this throws ArrayIndexOutOfBoundsException, and non-numeric
		// text throws NumberFormatException; neither is caught here. A null row leaves all
		// defaults.
		if (rowData != null) {
			final String []fields = StringUtils.pipePattern.split(rowData); 
			
			this.routeId = Integer.parseInt(fields[0]);
			this.unitId = Integer.parseInt(fields[1]);
			this.startTime = Long.parseLong(fields[2]);
			this.endTime = Long.parseLong(fields[3]);				
			this.activeDays = fields[4];
			this.inService = Integer.parseInt(fields[5]);
		}
	}

	/**
	 * Construct route schedule with RouteID, unitID, startTime, endTime, activeDays and inService information.
	 * 
	 * @param rteId	Route id in string
	 * @param uId	Unit id in string
	 * @param startTimeSecs	Start time (number seconds since midnight) in string
	 * @param endTimeSecs	End time (number seconds since midnight) in string
	 * @param serviceDays	Service days in every week (M,Tu,W,Th,F,Sa,Su) in string
	 * @param serviceIn	Service in indicator (1 = on service, 0 = off service) in string 
	 */
	public Schedule_Old(String rteId, String uId, String startTimeSecs, String endTimeSecs, String serviceDays, String serviceIn) {
		// Each null argument leaves its field at its default of 0 or null.
		if (rteId != null)
			this.routeId = Integer.parseInt(rteId);
		
		if (uId != null)
			this.unitId = Integer.parseInt(uId);
		
		if (startTimeSecs != null)
			this.startTime = Long.parseLong(startTimeSecs);
		
		if (endTimeSecs != null)
			this.endTime = Long.parseLong(endTimeSecs);	
		
		if (serviceDays != null)
			this.activeDays = serviceDays;

		if (serviceIn != null)
			this.inService = Integer.parseInt(serviceIn);
	}

	/** 
	 * Generic constructor of the route schedule
	 */
	public Schedule_Old() {
		// All defaults give inService 0, so isUnitActive returns false until the fields are set.
		this(null, null, null, null, null, null);
	}
	
	/**
	 * Check if the unit is on service or not
	 * 
	 * @return true if the unit is on service, false otherwise
	 */
	public boolean isUnitActive() {
		boolean active = false;
		
		// Active requires a nonzero inService flag and a non-empty activeDays string before the
		// day and time checks run.
		if ((inService != 0) && (activeDays != null) && (!activeDays.equals(""))) {
			Calendar today = Calendar.getInstance();

			int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);

			if (isActiveToday(dayOfWeek)) {
	    		// still to check if we are within active time of the day
				long milliSecondsNow = today.getTimeInMillis();
				// Milliseconds are not cleared, but both timestamps share the same millisecond
				// field, so it cancels in the subtraction.
				today.set(Calendar.HOUR_OF_DAY, 0);
				today.set(Calendar.MINUTE, 0);
				today.set(Calendar.SECOND, 0);
	
				// now we have 12am today time stamp (in milliseconds)
				long milliSecondsSinceAtMidnight = today.getTimeInMillis();
	
				// considering seconds then time passed is in seconds (this is so compatible with ZENVAVEL time value)
				long secondsPassed = (milliSecondsNow - milliSecondsSinceAtMidnight) / 1000;
	
				// Both ends are inclusive; startTime 21600 and endTime 79200 cover 6:00 through
				// 22:00 local time. A window with startTime greater than endTime never matches.
				if ((secondsPassed >= startTime) && (secondsPassed <= endTime)) {
					active = true;
				}
			}
		}
		
		return active;
	}
	
	/**
	 * Whether the day-of-the-week is an active day (on service day) or not?
	 * 
	 * @param dayOfWeek index in SUN to SAT (1 to 7)
	 * 
	 * @return	if day-of-the-week list in activeDays returns true, false otherwise 
	 */
	private boolean isActiveToday(int dayOfWeek) {
		// Matching is a case-sensitive substring test on activeDays; values outside 1 to 7 return
		// false.
		boolean dayMatched = false;
		
		switch (dayOfWeek) {
		case 1: // Sunday
			dayMatched = activeDays.contains("Su");
			break;
		case 2: // Monday
			dayMatched = activeDays.contains("M");
			break;
		case 3: // Tuesday
			dayMatched = activeDays.contains("Tu");
			break;
		case 4: // Wednesday
			dayMatched = activeDays.contains("W");
			break;
		case 5: // Thursday
			dayMatched = activeDays.contains("Th");
			break;
		case 6: // Friday
			dayMatched = activeDays.contains("F");
			break;
		case 7: // Saturday
			dayMatched = activeDays.contains("Sa");
			break;
		}
		
		return dayMatched;
	}
	
	/**
	 * Accessor to the Route ID
	 */
	public int getRouteId() {
		return routeId;
	}

	/**
	 * Mutator to the Route ID
	 */
	public void setRouteId(int rteId) {
		this.routeId = rteId;
	}

	/**
	 * Accessor to the Unit ID
	 */
	public int getUnitId() {
		return unitId;
	}

	/**
	 * Mutator to the Unit ID
	 */
	public void setUnitId(int uId) {
		this.unitId = uId;
	}

	/**
	 * Accessor to the Unit start service time
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Mutator to the Unit start service time (number of seconds since midnight)
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Accessor to the Unit end (off) service time
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Mutator to the Unit end (off) service time (number of seconds since midnight)
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	/**
	 * Get the active days where the unit is on service
	 */
	public String getActiveDays() {
		return activeDays;
	}

	/**
	 * Set the active days where the unit is on service
	 */
	public void setActiveDays(String activeDays) {
		this.activeDays = activeDays;
	}

	/**
	 * Get the in-service indicator of the unit
	 */
	public int getInService() {
		return inService;
	}

	/**
	 * Mutator to set the in-service indicator of the unit
	 */
	public void setInService(int inService) {
		this.inService = inService;
	}
	
	/**
	 * Sets the Last Modified information of the schedule.
	 */
	public void setLastModified(int lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Accessor to the Date-time that the schedule was last modified
	 * 
	 * @return date-time since 01/01/2000 in seconds date-time format
	 */
	public int getLastModified() {
		return this.lastModified;
	}

	public String toString() {
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append(this.routeId).append(' ');
		sbuf.append(this.unitId).append(' ');
		sbuf.append(this.startTime).append(' ');
		sbuf.append(this.endTime).append(' ');
		sbuf.append(this.activeDays).append(' ');
		sbuf.append(this.inService);

		return sbuf.toString();
	}
}
