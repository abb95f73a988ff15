/*
 * Holds a result made of an owner id, a description, an optional Point and an int tag, and lets
 * Android pass it between components as a Parcelable. The public constructors leave arg1 at zero,
 * so it changes only through setArg1 or unparcelling. writeToParcel and the private Parcel
 * constructor, reached through CREATOR, must handle the fields in the same order.
 */
package com.zenvavel.base.param;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvavel.base.model.Point;

public class RevGeoResponse implements Parcelable {
	private String ownerId = null;
	private Point point = null;
	private String description = null;
	private int arg1 = 0;
	
	/**
	 * Reads ownerId, description, point and arg1 in the order writeToParcel writes them, and
	 * reordering either side would shift every later field. Point travels through Java
	 * serialization, so it must stay Serializable.
	 */
	private RevGeoResponse(Parcel in) {
		this.ownerId = in.readString();
		this.description = in.readString();
		this.point = (Point)in.readSerializable();
		this.arg1 = in.readInt();
	}
	
	/**
	 * Builds a new Point from the raw coordinates, and arg1 stays 0.
	 */
	public RevGeoResponse(String ownerId, String description, float lat, float lng) {
		this.ownerId = ownerId;
		this.description = description;
		this.point = new Point(lat, lng);
	}

	public RevGeoResponse(String ownerId, String description, Point point) {
		this.ownerId = ownerId;
		this.description = description;
		this.point = point;
	}
	
	/**
	 * Chains through the two-argument constructor to the Point one, leaving description and point
	 * null.
	 */
	public RevGeoResponse(String ownerId) {
		this(ownerId, null);
	}
	
	public RevGeoResponse(String ownerId, String description) {
		this(ownerId, description, null);
	}
	
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getOwnerId() {
		return this.ownerId;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return this.description;
	}
	public void setPoint(Point point) {
		this.point = point;
	}
	public Point getPoint() {
		return this.point;
	}
	public void setArg1(int arg1) {
		this.arg1 = arg1;
	}
	public int getArg1() {
		return this.arg1;
	}
	/**
	 * A null description or point prints as the text null, so an empty instance gives "null,null".
	 */
	@Override
	public String toString() {
		return description + "," + String.valueOf(point);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ownerId);
		dest.writeString(this.description);
		dest.writeSerializable(this.point);
		dest.writeInt(this.arg1);
	}

	public static final Parcelable.Creator<RevGeoResponse> CREATOR = new Parcelable.Creator<RevGeoResponse>() {
		
		@Override
		public RevGeoResponse createFromParcel(Parcel source) {
			return new RevGeoResponse(source);
		}

		@Override
		public RevGeoResponse[] newArray(int size) {
			return new RevGeoResponse[size];
		}
	};
}
