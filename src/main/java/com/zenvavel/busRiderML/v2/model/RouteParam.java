package com.zenvavel.busRiderML.v2.model;

import java.io.Serializable;

/**
 * RouteParam is a parameter class that holds the query
 * <p>values used when fetching the live data
 * <p>
 * <p>The parameter object has three attributes that need to be set:
 * <p>sessionId = contains the user's sessionId for the call
 * <p>routeId = contains the route's query Parameter (1 to fetch for 1 specific route, 0 for all routes)
 * <p>forced = contains user's Boolean instruction for the call to fetch the live data again from the server regardless if no updates detected or not
 */
public class RouteParam implements Serializable {
	/**
	 * Uniquely identifies the serializable version of the object class
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * contains sessionId information
	 */
	private long sessionId = 0;

	/**
	 * contains routeId query parameter information
	 */
	private int routeId = 0;

	/**
	 * contains user's forced flag to tell the call to 
	 * always fetch the data regardless if there is updates or not
	 */
	private boolean forced = false;

	/**
	 * class constructor with parameters sessionId, routeId and forced flag
	 * 
	 * @param sessionId long integer representing the sessionId
	 * @param routeId int integer representing route id query parameter (1 or routeId to 
	 * <p>fetch data for specify route object, 0 to fetch for all route objects)
	 * @param forced boolean flag for the call to always fetch the data regardless if there 
	 * <p>is updates or not
	 */
	public RouteParam(long sessionId, int routeId, boolean forced) {
		// Values are stored as given, with no range check on either id.
		this.sessionId = sessionId;
		this.routeId = routeId;
		this.forced = forced;
	}
	
	/**
	 * Constructor that takes two parameters, sessionId and routeId
	 * 
	 * @param sessionId session Id
	 * @param routeId route Id
	 */
	public RouteParam(long sessionId, int routeId) {
		// forced defaults to false.
		this(sessionId, routeId, false);
	}
	
	/**
	 * Sets the sessionId (long numeric Id)
	 * 
	 * @param sessionId numeric Id
	 */
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	
	/**
	 * returns the sessionId (long numeric Id)
	 * 
	 * @return sessionId numeric Id
	 */
	public long getSessionId() {
		return this.sessionId;
	}
	
	/**
	 * Sets the routeId query parameter (id of zero if you want to fetch for
	 * <p>all route objects, if you want to fetch information for a specified
	 * <p>route then set it to the route id of that specified route)
	 * 
	 * @param routeId the route id that you want to fetch the live 
	 * <p>data (positions) for, zero if you want to fetch it for all 
	 * <p>route objects
	 */
	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}

	/**
	 * Return the routeId query parameter
	 * 
	 * @return routeId object identifier
	 */
	public int getRouteId() {
		return this.routeId;
	}

	/**
	 * sets the forced flag, if true it will tell the call to always
	 * <p>fetch the live data (positions) even if there is no updates
	 * 
	 * @param forced force flag
	 */
	public void setForced(boolean forced) {
		this.forced = forced;
	}
	
	// return forced flag information
	public boolean isForced() {
		return this.forced;
	}
	
	// format the object parameter as string
	public String toString() {
		// The fields are space-separated, e.g. "12345 0 false".
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append(this.sessionId).append(' ');
		sbuf.append(this.routeId).append(' ');
		sbuf.append(this.forced);
		
		return sbuf.toString();
	}
}
