package com.zenvavel.base.param;

import com.zenvavel.base.model.Alert;
import com.zenvavel.base.model.Track;

/**
 * A reverse geocoding request.
 * 
 *
 */
public class RevGeoRequest {
	private String ownerId = null; // Vehicle/Vessel ID/name whose track this may be associated in/with
	private Object sourceType = null;	// The object that holds the coordinates, such as a Track or an Alert
	private boolean cachable = false; // Whether the response associated with
										// this request can be cached
	private int arg1 = 0; 		// Extra argument

	/**
	 * 
	 * @param ownerId
	 * @param sourceType
	 * @param cacheable
	 */
	public RevGeoRequest(String ownerId, Object sourceType, boolean cacheable) {
		this.ownerId = ownerId;
		this.sourceType = sourceType;
		this.cachable = cacheable;
	}
	
	/**
	 * Defaults: null owner, null source, not cachable, arg1 0.
	 */
	public RevGeoRequest() {
		this(null);
	}
	
	public RevGeoRequest(String ownerId) {
		this(ownerId, null);
	}
	
	public RevGeoRequest(String ownerId, Object sourceType) {
		// Requests built without the flag are never cachable.
		this(ownerId, sourceType, false);
	}
	
	public void setOwnerId(String value) {
		this.ownerId = value;
	}
	
	public String getOwnerId() {
		return ownerId;
	}
	
	public void setSourceType(Object value) {
		this.sourceType = value;
	}
	
	public Object getSourceType() {
		return sourceType;
	}
	
	public void setCachable(boolean value) {
		this.cachable = value;
	}
	
	public boolean isCachable() {
		return cachable;
	}
	
	public void setArg1(int value) {
		this.arg1 = value;
	}
	
	public int getArg1() {
		return arg1;
	}
	
	@Override
	public String toString() {
		// Only a Track or Alert source is printed, with its own leading comma. Owner "V1" with a
		// Track gives "V1,,<track>,false,0"; any other source gives "V1,,false,0". A null owner
		// prints as "null".
		StringBuilder sb = new StringBuilder();
		if (this.sourceType instanceof Track)
			sb.append(",").append(((Track) sourceType).toString());
		else if (this.sourceType instanceof Alert)
			sb.append(",").append(((Alert) sourceType).toString());
		return ownerId + "," + sb.toString() + "," + cachable + "," + arg1;
	}
}
