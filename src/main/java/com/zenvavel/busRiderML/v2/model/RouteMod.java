package com.zenvavel.busRiderML.v2.model;

import com.zenvavel.busRiderML.v2.ZENVAVELTime;
import com.zenvavel.busRiderML.v2.util.StringUtils;

import java.io.Serializable;

/**
 * RouteMod contains the last modified indicators for each of the following:
 * <p>	1. Route
 * <p>	2. Stop
 * <p>	3. Schedule 
 */
public class RouteMod implements Serializable {
	/**
	 * In-built Serial Version UID for the Serializable class
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Route id code.
	 */
	private int routeId = 0;

	/**
	 * Route Last Modified indicator in seconds.
	 * <p>For example, the last time a route object 
	 * is modified in ZENVAVEL database, represented 
	 * in the number of seconds since 01/01/2000.
	 */
	private int routeLastModified = 0;

	/**
	 * Stop Last Modified indicator in seconds.
	 * <p>For example, the last time a stop object 
	 * is modified in ZENVAVEL database, represented 
	 * in the number of seconds since 01/01/2000.
	 */
	private int stopLastModified = 0;

	/**
	 * Schedule Last Modified indicator in seconds.
	 * <p>For example, the last time a schedule object 
	 * is modified in ZENVAVEL database, represented 
	 * in the number of seconds since 01/01/2000.
	 */
	private int scheduleLastModified = 0;

	/**
	 * Constructor with parameters that set the values 
	 * of each attributes in the class
	 * 
	 * @param routeId contains the id of the Route object
	 * @param routeLastMod contains the last modified attribute of the route object
	 * @param stopLastMod contains the last modified attribute of the stop object
	 * @param scheduleLastMod contains the last modified attribute of the schedule object
	 */
	public RouteMod(int routeId, int routeLastMod, int stopLastMod, int scheduleLastMod) {
		// assign the routeId
		this.routeId = routeId;

		// assign the routeLastModified time-stamp, use today time-stamp if argument is set to zero
		if (routeLastMod != 0)
			this.routeLastModified = routeLastMod;
		else
			this.routeLastModified = ZENVAVELTime.getTodayZero();

		// assign the stopLastModified time-stamp, use today time-stamp if argument is set to zero
		if (stopLastMod != 0)
			this.stopLastModified = stopLastMod;
		else
			this.stopLastModified = ZENVAVELTime.getTodayZero();

		// assign the scheduleLastModified time-stamp, use today time-stamp if argument is set to zero
		if (scheduleLastMod != 0)
			this.scheduleLastModified = scheduleLastMod;
		else
			this.scheduleLastModified = ZENVAVELTime.getTodayZero();
	}

	/**
	 * Class copy constructor
	 * 
	 * @param source the object that we want to copy for creating new RouteMod object
	 */
	public RouteMod(RouteMod source) {
		// A null source leaves every field at zero. Unlike the int constructor, zero is not
		// replaced with today's value here.
		if (source != null) {
			this.routeId = source.routeId;
			this.routeLastModified = source.routeLastModified;
			this.stopLastModified = source.stopLastModified;
			this.scheduleLastModified = source.scheduleLastModified;
		}
	}

	/**
	 * Constructor that parses the pipe delimited string passed in the argument, example:
	 * <p>routeId|routeLastModified|stopLastModified|scheduleLastModified
	 * <p>
	 * <p>1|312302394|303234923|302390394
	 * 
	 * @param row Pipe delimited string containing (routeId|routeLastModified|stopLastModified|scheduleLastModified)
	 */
	public RouteMod(String row) {
		// A null row leaves every field at zero.
		if (row != null) {
			// Fields are read positionally as routeId, routeLastModified, stopLastModified,
			// scheduleLastModified.
			final String []fields = StringUtils.pipePattern.split(row);

			// With fewer than four fields, the ones parsed before the missing one keep their
			// values and the rest stay zero. For example, "7|100" gives routeId 7,
			// routeLastModified 100 and zero for the others. Non-numeric text throws
			// NumberFormatException, which is not caught here.
			try {
				this.routeId = Integer.parseInt(fields[0]);
				this.routeLastModified = Integer.parseInt(fields[1]);
				this.stopLastModified = Integer.parseInt(fields[2]);
				this.scheduleLastModified = Integer.parseInt(fields[3]);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				;
			}
		}
	}

	/**
	 * Sets the Route Id attribute with the argument given
	 * 
	 * @param routeId Route Identification number
	 */
	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}
	
	/**
	 * Sets the Route Id attribute with the string argument given
	 * 
	 * @param routeId Route Identification number in String
	 */
	public void setRouteId(String routeId) {
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, as do the
		// other String setters in this class.
		this.routeId = Integer.parseInt(routeId);
	}
	
	/**
	 * Function returns the Route Id
	 * 
	 * @return Route Identification number (in integer)
	 */
	public int getRouteId() {
		return this.routeId;
	}
	
	/**
	 * Sets the Route Last Modified attribute with the argument given
	 * 
	 * @param lastModified the last modified time-stamp of the route
	 */
	public void setRouteLastModified(int lastModified) {
		// The int setters store zero as given, with no substitution of today's value.
		this.routeLastModified = lastModified;
	}

	/**
	 * Sets the Route Last Modified attribute with the string argument given
	 * 
	 * @param routeLastModified the last modified time-stamp of the route in string
	 */
	public void setRouteLastModified(String routeLastModified) {
		this.routeLastModified = Integer.parseInt(routeLastModified);
	}

	/**
	 * Returns the Last Modified information of the Route.
	 * 
	 * @return Route's last modified time-stamp
	 */
	public int getRouteLastModified() {
		return this.routeLastModified;
	}

	/**
	 * Sets the Stop Last Modified attribute with the argument given
	 * 
	 * @param stopLastModified the last modified time-stamp of the stop
	 */
	public void setStopLastModified(int stopLastModified) {
		this.stopLastModified = stopLastModified;
	}

	/**
	 * Sets the Stop Last Modified attribute with the string argument given
	 * 
	 * @param stopLastModified the last modified time-stamp of the stop in string
	 */
	public void setStopLastModified(String stopLastModified) {
		this.stopLastModified = Integer.parseInt(stopLastModified);
	}

	/**
	 * Returns the Last Modified information of the Stop.
	 * 
	 * @return Stop's last modified time-stamp
	 */
	public int getStopLastModified() {
		return this.stopLastModified;
	}

	/**
	 * Sets the Schedule Last Modified attribute with the argument given
	 * 
	 * @param scheduleLastModified the last modified time-stamp of the Schedule
	 */
	public void setScheduleLastModified(int scheduleLastModified) {
		this.scheduleLastModified = scheduleLastModified;
	}
	
	/**
	 * Sets the Schedule Last Modified attribute with the string argument given
	 * 
	 * @param scheduleLastModified the last modified time-stamp of the Schedule in string
	 */
	public void setScheduleLastModified(String scheduleLastModified) {
		this.scheduleLastModified = Integer.parseInt(scheduleLastModified);
	}

	/**
	 * Returns the Last Modified information of the Schedule.
	 * 
	 * @return Schedule's last modified time-stamp
	 */
	public int getScheduleLastModified() {
		return this.scheduleLastModified;
	}

	/**
	 * Returns the routeId, routeLastModified, stopLastModified, scheduleLastModified 
	 * in comma delimited string format.
	 * 
	 * @return String version of all the attributes in RouteMod object
	 */
	public String toString() {
		// The output is comma-separated, not the pipe form the String constructor reads. For
		// example: "1,312302394,303234923,302390394".
		StringBuilder sbuf = new StringBuilder();
		
		// build the string with comma separated
		sbuf.append(this.routeId).append(',');
		sbuf.append(this.routeLastModified).append(',');
		sbuf.append(this.stopLastModified).append(',');
		sbuf.append(this.scheduleLastModified);
		
		return sbuf.toString();
	}
}
