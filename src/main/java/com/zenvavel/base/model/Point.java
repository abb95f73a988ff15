/*
 * A latitude and longitude pair stored as floats, with text conversions, a non-zero validity check
 * and a filter that keeps the map entities lying within their own target area of this point.
 */
package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.ZENVAVELUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Point implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Point";

	private float latitude = 0;
	private float longitude = 0;

	public Point(double latitude, double longitude) {
		// Narrowing to float drops precision beyond about seven significant digits.
		this.latitude = (float) latitude;
		this.longitude = (float) longitude;
	}

	public Point(float latitude, float longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Point(String latitude, String longitude) {
		// A null or unparsable value leaves that coordinate at 0, and only a parse failure is
		// logged.
		if (latitude != null)
			try {
				this.latitude = Float.parseFloat(latitude);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage());
			}
		if (longitude != null)
			try {
				this.longitude = Float.parseFloat(longitude);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage());
			}
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLatitude(String latitude) {
		// Unlike the constructor, parse failures here propagate as NumberFormatException, and null
		// throws NullPointerException.
		this.latitude = Float.parseFloat(latitude);
	}

	public float getLatitude() {
		return this.latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = Float.parseFloat(longitude);
	}

	public float getLongitude() {
		return this.longitude;
	}

	public boolean isValid() {
		// Either coordinate being exactly zero makes the point invalid, e.g. (0, 12.5).
		return latitude != 0.0 && longitude != 0.0;
	}

	public String toJSON() {
		return "latitude:" + latitude + ", longitude:" + longitude;
	}

	public String toJSON2() {
		return latitude + " " + longitude;
	}

	public List<MapEntity> computeProximatedLocations(List<MapEntity> mapEntities) {
		List<MapEntity> proximatedLocations = new ArrayList<MapEntity>();

		// Null or empty input gives an empty list; entities without a point are skipped and the
		// input order is kept.
		if (mapEntities != null && !mapEntities.isEmpty())
			for (MapEntity mapEntity : mapEntities) {
				Point point = mapEntity.getPoint();

				if (point == null)
					continue;

				double distance = ZENVAVELUtils.getFeet(point.getLatitude(), point.getLongitude(), latitude, longitude);

				// Inclusive: an entity whose distance equals its target area is kept.
				if (distance <= mapEntity.getTargetArea())
					proximatedLocations.add(mapEntity);
			}

		return proximatedLocations;
	}

	public String toString2() {
		return latitude + " " + longitude;
	}

	public String toString() {
		return latitude + "," + longitude;
	}
}
