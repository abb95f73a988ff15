/*
 * Holds one route's id together with three last-modified stamps: one for the route, one for its
 * stops and one for its schedule. An instance comes from explicit values, from a copy of another
 * RouteMod, or from a delimited row. The stamps can later be set from ints or from numeric
 * strings. Only the int constructor replaces zero stamps, so stamps from the row and copy
 * constructors can stay 0.
 */
package com.zenvavel.base.model;

import com.zenvavel.base.util.StringUtils;
import com.zenvavel.base.util.ZENVAVELTime;

import java.io.Serializable;

public class RouteMod implements Serializable {
	private static final long serialVersionUID = 1L;
	private int routeId = 0;
	private int routeLastModified = 0;
	private int stopLastModified = 0;
	private int scheduleLastModified = 0;
	/**
	 * A zero stamp is replaced with ZENVAVELTime.getTodayZero(), so this constructor never leaves a
	 * stamp at 0.
	 */
	public RouteMod(int routeId, int routeLastMod, int stopLastMod, int scheduleLastMod) {
		this.routeId = routeId;
		if(routeLastMod != 0) {
			routeLastModified = routeLastMod;
		} else {
			routeLastModified = ZENVAVELTime.getTodayZero();
		}
		if(stopLastMod != 0) {
			stopLastModified = stopLastMod;
		} else {
			stopLastModified = ZENVAVELTime.getTodayZero();
		}
		if(scheduleLastMod != 0) {
			scheduleLastModified = scheduleLastMod;
		} else {
			scheduleLastModified = ZENVAVELTime.getTodayZero();
		}
	}
	
	/**
	 * A null source leaves every field at 0 instead of throwing.
	 */
	public RouteMod(RouteMod source) {
		if (source != null) {
			this.routeId = source.routeId;
			this.routeLastModified = source.routeLastModified;
			this.stopLastModified = source.stopLastModified;
			this.scheduleLastModified = source.scheduleLastModified;
		}
	}
	
	/**
	 * Splits the row with StringUtils.pipePattern and reads only the first three fields, as route
	 * id, route stamp and stop stamp, so scheduleLastModified stays 0. Fewer than three fields
	 * throws ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
	 * A null row leaves all fields at 0.
	 */
	public RouteMod(String row) {
		if (row != null) {
			String[] fields = StringUtils.pipePattern.split(row);
			this.routeId = Integer.parseInt(fields[0]);
			this.routeLastModified = Integer.parseInt(fields[1]);
			this.stopLastModified = Integer.parseInt(fields[2]);
		}
	}

	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}
	
	/**
	 * Parses the string, so a non-numeric value throws NumberFormatException and routeId keeps its
	 * old value.
	 */
	public void setRouteId(String routeId) {
		this.routeId = Integer.parseInt(routeId);
	}
	
	public int getRouteId() {
		return this.routeId;
	}
	
	public void  setRouteModDate(int routeModDate) {
		this.routeLastModified = routeModDate;
	}
	
	public void  setRouteModDate(String routeModDate) {
		this.routeLastModified = Integer.parseInt(routeModDate);
	}
	
	public int getRouteModDate() {
		return this.routeLastModified;
	}
	
	public void  setStopModDate(int stopModDate) {
		this.stopLastModified = stopModDate;
	}
	
	public void  setStopModDate(String stopModDate) {
		this.stopLastModified = Integer.parseInt(stopModDate);
	}
	
	public long getStopModDate() {
		return this.stopLastModified;
	}
	
	public void  setScheduleModDate(int scheduleModDate) {
		this.scheduleLastModified = scheduleModDate;
	}
	
	public void  setScheduleModDate(String scheduleModDate) {
		this.scheduleLastModified = Integer.parseInt(scheduleModDate);
	}
	
	public int getScheduleModDate() {
		return this.scheduleLastModified;
	}
	
	@Override
	public String toString() {
		return this.routeId + " " + this.routeLastModified + " " + this.stopLastModified + " " + this.scheduleLastModified;
	}
}
