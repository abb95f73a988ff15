/*
 * Carries an owner id and a list of updated integer unit ids between Android components as a
 * Parcelable. The list crosses the Parcel as strings. writeToParcel turns each Integer into its
 * decimal text, and the private constructor reached through CREATOR reads ownerId first, in the
 * same order, and then parses the strings back.
 */
package com.zenvavel.base.param;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VehicleLocationResponse implements Parcelable {
	private String ownerId = null;
	private List<Integer> updatedUnitIds = null;
	
	/**
	 * The list is non-null after this constructor runs. A null list on the writing side arrives as
	 * an empty one, so null and empty cannot be told apart after unparcelling.
	 */
	private VehicleLocationResponse(Parcel in) {
		this.ownerId = in.readString();
		List<String> tempUpdatedUnitIds = new ArrayList<String>();
		in.readStringList(tempUpdatedUnitIds);
		this.updatedUnitIds = new ArrayList<Integer>();
		for(String tempUpdatedUnitId:tempUpdatedUnitIds) {
			// Integer.parseInt throws NumberFormatException on any entry that is not decimal text,
			// such as "null" written for a null element.
			this.updatedUnitIds.add(Integer.parseInt(tempUpdatedUnitId));
		}
	}

	public VehicleLocationResponse(String ownerId, List<Integer> updatedUnitIds) {
		this.ownerId = ownerId;
		this.updatedUnitIds = updatedUnitIds;
	}
	
	public VehicleLocationResponse(String ownerId) {
		this(ownerId, null);
	}
	
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public String getOwnerId() {
		return this.ownerId;
	}
	public void setUpdatedUnitIds(List<Integer> updatedUnitIds) {
		this.updatedUnitIds = updatedUnitIds;
	}
	public List<Integer> getUpdatedUnitIds() {
		return this.updatedUnitIds;
	}
	@Override
	public String toString() {
		return ownerId + "," + updatedUnitIds;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ownerId);
		List<String> tempUpdatedUnitIds = new ArrayList<String>();
		// When the list is null, an empty string list is still written, so the Parcel keeps the
		// layout the reader expects.
		if (this.updatedUnitIds != null) {
			for(Integer updatedUnitId:this.updatedUnitIds) {
				tempUpdatedUnitIds.add(String.valueOf(updatedUnitId));
			}
		}
		dest.writeStringList(tempUpdatedUnitIds);
	}
	
	public static final Parcelable.Creator<VehicleLocationResponse> CREATOR = new Parcelable.Creator<VehicleLocationResponse>() {
		
		@Override
		public VehicleLocationResponse createFromParcel(Parcel source) {
			return new VehicleLocationResponse(source);
		}

		@Override
		public VehicleLocationResponse[] newArray(int size) {
			return new VehicleLocationResponse[size];
		}
	};

}
