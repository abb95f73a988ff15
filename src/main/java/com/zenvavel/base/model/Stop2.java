package com.zenvavel.base.model;

import com.zenvavel.base.util.StringUtils;

import java.io.Serializable;

/**
 * A stop on a route. The row form is the stops table's column order:
 * stopId|routeId|stopNumber|name|lat|lon|address|displayNumber.
 */
public class Stop2 implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id = 0;
	private int routeId = 0;
	private int stopNumber = 0;
	private String name = null;
	private Point point = null;
	private String address = null;
	private String displayNumber = null;

	public Stop2() {
	}

	/**
	 * Fields before a missing one stay set. A non-numeric id, route id or number throws.
	 */
	public Stop2(String rowData) {
		if (rowData != null) {
			String[] fields = StringUtils.pipePattern.split(rowData);
			try {
				id = Integer.parseInt(fields[0]);
				routeId = Integer.parseInt(fields[1]);
				stopNumber = Integer.parseInt(fields[2]);
				name = fields[3];
				point = new Point(fields[4], fields[5]);
				address = fields[6];
				displayNumber = fields[7];
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				;
			}
		}
	}

	public int getId() {
		return id;
	}

	public void setId(String stopId) {
		this.id = Integer.parseInt(stopId);
	}

	public int getRouteId() {
		return routeId;
	}

	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Point getPoint() {
		return point;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	/**
	 * The JavaScript object the map page draws a stop from, e.g.
	 * {id:7,name:'Main St',latitude:46.87,longitude:-113.99}. The page answers a click with
	 * showStopDetail("x,7").
	 */
	public String toJSON() {
		return "{id:" + id + ",name:'" + String.valueOf(name).replace("'", "&lsquo;") + "',"
				+ (point != null ? point.toJSON() : "latitude:0, longitude:0") + "}";
	}

	@Override
	public String toString() {
		return id + " " + routeId + " " + stopNumber + " " + name + " " + point + " " + address + " " + displayNumber;
	}
}
