/*
 * Identifies one route within a session for a request, with a forced flag.
 */
package com.zenvavel.base.model;

import java.io.Serializable;

public class RouteParam implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private long sessionId = 0;
	private int routeId = 0;
	private boolean forced = false;
	
	public RouteParam(long sessionId, int routeId, boolean forced) {
		this.sessionId = sessionId;
		this.routeId = routeId;
		this.forced = forced;
	}
	
	/**
	 * Chains to the full constructor with forced set to false.
	 */
	public RouteParam(long sessionId, int routeId) {
		this(sessionId, routeId, false);
	}
	
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	
	public long getSessionId() {
		return sessionId;
	}
	
	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}
	
	public int getRouteId() {
		return routeId;
	}
	
	public void setForced(boolean forced) {
		this.forced = forced;
	}
	
	public boolean isForced() {
		return forced;
	}
	
	@Override
	public String toString() {
		// Space-separated sessionId, routeId and forced, for example "42 12 true".
		return sessionId + " " + routeId + " " + forced;
	}
}
