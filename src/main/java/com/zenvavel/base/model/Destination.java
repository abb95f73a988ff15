/*
 * Serializable destination record holding address parts, coordinates and arrival and creation
 * timestamps. It converts to and from JSON and builds address strings for display or a URI query.
 * toJSON and fromJSON use the keys id, driverEntityId, active, label, address, city, state, zip,
 * lon and lat. The timestamps are not among these keys, so a JSON round trip returns them as 0.
 * getDestById finds a destination in a list by its id.
 */
package com.zenvavel.base.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Destination implements Serializable {

	private int id = 0;
	private int driverEntityId = 0;
	private boolean active = false;
	private String label = null;
	private String street = null;
	private String city = null;
	private String state = null;
	private String zip = null;
	private int arrived_ts = 0;
	private int created_ts = 0;
	private float lon = 0.0f;
	private float lat = 0.0f;
	
	public static final int STATE_INCOMPLETE = 0;
	public static final int STATE_ARRIVED = 1;

	private static final long serialVersionUID = 5282004045925715989L;

	public Destination() {
		// fill this to satisfy JSON constructor default
	}

	/**
	 * Leaves label null, so getFormattedLabelForUri throws NullPointerException until a label is
	 * set.
	 */
	public Destination(int id, int driverEntityId, boolean active, int arrived_ts, int created_ts, float lon, float lat, String address1, String city, String state, String zip) {
		this.id = id;
		this.driverEntityId = driverEntityId;
		this.active = active;
		this.arrived_ts = arrived_ts;
		this.created_ts = created_ts;
		this.lon = lon;
		this.lat = lat;
		this.street = address1;
		this.city = city;
		this.state = state;
		this.zip = zip;
	}

	public Destination(int id, int driverEntityId, boolean active, int arrived_ts, int created_ts, float lon, float lat, String address1, String city, String state, String zip, String label) {
		this.id = id;
		this.driverEntityId = driverEntityId;
		this.active = active;
		this.arrived_ts = arrived_ts;
		this.created_ts = created_ts;
		this.lon = lon;
		this.lat = lat;
		this.street = address1;
		this.city = city;
		this.state = state;
		this.zip = zip;
		this.label = label;
	}

	/**
	 * Finds the destination with the given identifier
	 * 
	 * @param destinations
	 *            Destinations to search
	 * @param sentDestId
	 *            Destination identifier to look for
	 * @return the first matching destination, or null if none matches
	 */
	public static Destination getDestById(List<Destination> destinations, int sentDestId) {
		Destination chosenDestination = null;
		// A null list throws NullPointerException here.
		for (Destination currentDest : destinations) {
			if (currentDest.getId() == sentDestId) {
				chosenDestination = currentDest;
				break;
			}
		}
		return chosenDestination;
	}

	/**
	 * Android's org.json stores no key when put is given a null value, so null strings are absent
	 * from the output. A JSONException is only printed, and the partly filled object is still
	 * returned.
	 */
	public JSONObject toJSON() {
		JSONObject jsonDestination = new JSONObject();
		try {
			jsonDestination.put("id", this.id);
			jsonDestination.put("driverEntityId", this.driverEntityId);
			jsonDestination.put("active", this.active);
			jsonDestination.put("label", this.label);
			jsonDestination.put("address", this.street);
			jsonDestination.put("city", this.city);
			jsonDestination.put("state", this.state);
			jsonDestination.put("zip", this.zip);
			jsonDestination.put("lon", this.lon);
			jsonDestination.put("lat", this.lat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonDestination;
	}

	/**
	 * Leaves this object untouched and returns a new one. An empty string returns null, and a null
	 * string throws on length(). Malformed JSON is printed and yields a Destination with default
	 * fields, because the object is created before parsing. Missing string keys read back as empty
	 * strings, and missing coordinates as 0.
	 */
	public Destination fromJSON(String encodedDestination) {
		Destination newDestination = null;
		if (encodedDestination.length() < 1) {
			// skip
		} else {
			newDestination = new Destination();
			try {
				JSONObject jsonDestination = new JSONObject(encodedDestination);
				newDestination.id = jsonDestination.optInt("id");
				newDestination.driverEntityId = jsonDestination.optInt("driverEntityId");
				newDestination.active = jsonDestination.optBoolean("active");
				newDestination.label = jsonDestination.optString("label");
				newDestination.street = jsonDestination.optString("address");
				newDestination.city = jsonDestination.optString("city");
				newDestination.state = jsonDestination.optString("state");
				newDestination.zip = jsonDestination.optString("zip");
				newDestination.lat = (float) jsonDestination.optDouble("lat", 0);
				newDestination.lon = (float) jsonDestination.optDouble("lon", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newDestination;
	}

	public String getFormattedAddressOld() {
		String formattedAddress = "";
		// Null parts appear as the text "null", and street and city are separated by CRLF.
		formattedAddress = this.street + "\r\n" + this.city + " " + this.state + " " + this.zip;
		return formattedAddress;
	}

	public String getFormattedAddress() {
		String formattedAddress = "";
		
		formattedAddress = this.street + ", " +
				this.city + " " + this.state + " " + this.zip;
		
		return formattedAddress;
	}

	/**
	 * Skips null or empty parts and joins the rest with '+', without encoding spaces inside a
	 * part: street "1 Main St" and city "Springfield" give "1 Main St+Springfield". An empty
	 * street leaves a leading '+' before the city.
	 */
	public String getFormattedAddressForUri() {
		StringBuilder param = new StringBuilder();
		if (!TextUtils.isEmpty(this.street)) {
			param.append(this.street);
		}
		if (!TextUtils.isEmpty(this.city)) {
			param.append("+").append(this.city);
		}
		if (!TextUtils.isEmpty(this.state)) {
			param.append("+").append(this.state);
		}
		if (!TextUtils.isEmpty(this.zip)) {
			param.append("+").append(this.zip);
		}
		return param.toString();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDriverEntityId(int driverEntityId) {
		this.driverEntityId = driverEntityId;
	}

	public int getDriverEntityId() {
		return driverEntityId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}
	
	/**
	 * Replaces only spaces, and a null label throws.
	 */
	public String getFormattedLabelForUri() {
		return this.label.replace(' ', '+');
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	/**
	 * getArrived/setArrived and the ArrivedTimestamp pair read and write the same arrived_ts
	 * field; the created pairs likewise share created_ts.
	 */
	public int getArrived() {
		return arrived_ts;
	}

	public void setArrived(int arrived) {
		this.arrived_ts = arrived;
	}

	public int getArrivedTimestamp() {
		return arrived_ts;
	}

	public void setArrivedTimestamp(int arrivedTimestamp) {
		this.arrived_ts = arrivedTimestamp;
	}
	
	public void setCreated(int created) {
		this.created_ts = created;
	}

	public int getCreated() {
		return created_ts;
	}

	public void setCreatedTimestamp(int createdTimestamp) {
		this.created_ts = createdTimestamp;
	}
	
	public int getCreatedTimestamp() {
		return this.created_ts;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float geoCode) {
		this.lon = geoCode;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float geoCode) {
		this.lat = geoCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getZip() {
		return zip;
	}
	
	/**
	 * Joins the parts with single spaces, and null parts appear as "null".
	 */
	public String getFullAddress() {
		return this.street + " " + this.city + " " + this.state + " " + this.zip;
	}
}
