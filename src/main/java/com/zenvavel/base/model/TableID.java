/*
 * Table identifiers, each tied to a fixed int code returned by getValue; the codes are not
 * consecutive.
 */
package com.zenvavel.base.model;

public enum TableID {
	UNIT_LIST(0),
	ENTITY_LIST(3),
	
	SCHEDULED_ROUTE(32),
	SCHEDULED_ROUTE_SCHEDULES(33),
	SCHEDULED_ROUTE_STOPS(34),
	
	DRIVER_TO_UNIT(40);
	
	private int value = 0;
	private TableID(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
}
