/*
 * Describes when one unit serves one route: a daily window in startTime and endTime, a string of
 * active day codes and an in-service flag. A schedule is parsed from a delimited row or from six
 * separate strings. isUnitActive combines the flag, today's day code (checked through
 * isActiveToday) and the current seconds since local midnight to decide whether the unit is
 * running now.
 */
package com.zenvavel.base.model;

import com.zenvavel.base.util.StringUtils;

import java.io.Serializable;
import java.util.Calendar;

public class Schedule implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private int routeId = 0;
	private int unitId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private String activeDays = null;
	private int inService = 0;
	
	public Schedule(String rowData) {
		if (rowData != null) {
			// Fields are read in this order: route id, unit id, start time, end time, active days,
			// in service. Fewer than six fields throws ArrayIndexOutOfBoundsException, and a
			// non-numeric number field throws NumberFormatException.
			String[] fields = StringUtils.pipePattern.split(rowData);
			routeId = Integer.parseInt(fields[0]);
			unitId = Integer.parseInt(fields[1]);
			startTime = Long.parseLong(fields[2]);
			endTime = Long.parseLong(fields[3]);
			activeDays = fields[4];
			inService = Integer.parseInt(fields[5]);
		}
	}

	/**
	 * Each null argument leaves its field at the default (0 or null) instead of being parsed. A
	 * non-null, non-numeric number argument throws NumberFormatException.
	 */
	public Schedule(String routeId, String unitId, String startTime, String endTime, String activeDays, String inService) {
		if(routeId != null) {
			this.routeId = Integer.parseInt(routeId);
		}
		if(unitId != null) {
			this.unitId = Integer.parseInt(unitId);
		}
		if(startTime != null) {
			this.startTime = Long.parseLong(startTime);
		}
		if(endTime != null) {
			this.endTime = Long.parseLong(endTime);
		}
		if(activeDays != null) {
			this.activeDays = activeDays;
		}
		if(inService != null) {
			this.inService = Integer.parseInt(inService);
		}

	}
	
	public Schedule() {
		this(null,null,null, null, null, null);
	}
	
	public boolean isUnitActive() {
		boolean isActive = false;
		// A unit that is out of service or has no active days is never active.
		if(inService == 0 || activeDays == null || activeDays.equals("")) {
			// do nothing here
		} else {
			Calendar calendar = Calendar.getInstance();
			int dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK);
			
			if(isActiveToday(dayOfWeek)) {
				long milliSecondsNow = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				long milliSecondsSinceAtMidnight = calendar.getTimeInMillis();
				// Seconds since midnight in the default time zone. For example, 08:30:00 gives
				// 30600, which lies inside a window with startTime 28800 and endTime 36000; both
				// ends count as inside.
				long secondsPassed = (milliSecondsNow - milliSecondsSinceAtMidnight) / 1000;
				
				if(secondsPassed >= startTime && secondsPassed <= endTime) {
					isActive = true;
				}
			}
			
		}
		
		return isActive;
	}
	
	/**
	 * Matches by substring, so "MTuWThF" gives true for Monday through Friday and false for
	 * Saturday and Sunday. Monday, Wednesday and Friday use one letter; the other days use two.
	 */
	private boolean isActiveToday(int dayOfWeekIndex) {
		boolean dayMatched = false;
		
		switch(dayOfWeekIndex) {
		case Calendar.SUNDAY:
			dayMatched = activeDays.contains("Su");
			break;
		case Calendar.MONDAY:
			dayMatched = activeDays.contains("M");
			break;
		case Calendar.TUESDAY:
			dayMatched = activeDays.contains("Tu");
			break;
		case Calendar.WEDNESDAY:
			dayMatched = activeDays.contains("W");
			break;
		case Calendar.THURSDAY:
			dayMatched = activeDays.contains("Th");
			break;
		case Calendar.FRIDAY:
			dayMatched = activeDays.contains("F");
			break;
		case Calendar.SATURDAY:
			dayMatched = activeDays.contains("Sa");
			break;
		}
		
		return dayMatched;
	}
	
	public int getRouteId() {
		return routeId;
	}

	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}

	public int getUnitId() {
		return unitId;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getActiveDays() {
		return activeDays;
	}

	public void setActiveDays(String activeDays) {
		this.activeDays = activeDays;
	}

	public int getInService() {
		return inService;
	}

	public void setInService(int inService) {
		this.inService = inService;
	}
	
	@Override
	public String toString() {
		return this.routeId + " " + this.unitId + " " + this.startTime + " " + this.endTime + " " + this.activeDays + " " + this.inService;
	}
}
