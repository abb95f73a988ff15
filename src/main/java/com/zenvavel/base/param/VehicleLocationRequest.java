/*
 * Holds a request with an owner id, a unit id string and a caching flag. Every shorter constructor
 * chains down to the three-argument one, so cachable is true unless it is passed or set otherwise.
 */
package com.zenvavel.base.param;

public class VehicleLocationRequest {
	private String ownerId = null;
	private String unitIds = null;
	private boolean cachable = true;
	
	public VehicleLocationRequest(String ownerId, String unitIds, boolean cachable) {
		this.ownerId = ownerId;
		this.unitIds = unitIds;
		this.cachable = cachable;
	}
	
	public VehicleLocationRequest() {
		this(null);
	}
	
	public VehicleLocationRequest(String ownerId) {
		this(ownerId, null);
	}
	
	public VehicleLocationRequest(String ownerId, String unitIds) {
		this(ownerId, unitIds, true);
	}
	
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getOwnerId() {
		return this.ownerId;
	}
	
	public void setUnitIds(String unitIds) {
		this.unitIds = unitIds;
	}
	public String getUnitIds() {
		return this.unitIds;
	}
	
	public void setCachable(boolean cachable) {
		this.cachable = cachable;
	}
	public boolean isCachable() {
		return this.cachable;
	}
	
	/**
	 * Joins the fields with commas, so owner "a" and units "u" give "a,u,true", and a null field
	 * prints as null.
	 */
	@Override
	public String toString() {
		return ownerId + "," + unitIds + "," + cachable; 
	}
}
