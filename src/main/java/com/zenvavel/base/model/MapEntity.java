/*
 * A map location with an id, label, point, target area, type and address, built either from a
 * database row read by column position or through setters, and rendered as text or a JSON-like
 * string.
 */
package com.zenvavel.base.model;

import android.database.Cursor;

import java.io.Serializable;

public class MapEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private int entityId = 0;
	private Point point = null;
	private String label = null;
	private int targetArea = 0;
	private EntityType type = EntityType.GENERAL;
	private Address address = null;

	public MapEntity() {
	}

	public MapEntity(Cursor cursor) {
		// Columns are read by index: 0 id, 1 label, 2 and 3 latitude and longitude, 4 target area,
		// 5 type code, 6 to 9 address parts.
		entityId = cursor.getInt(0);
		label = cursor.getString(1);
		point = new Point(cursor.getFloat(2),
				cursor.getFloat(3));
		targetArea = cursor.getInt(4);
		int typeValue = cursor.getInt(5);

		// Only codes 3, 4 and 5 keep their own type; every other code, e.g. 6 or 0, becomes OTHER.
		if (typeValue == EntityType.CUSTOMER.getValue())
			type = EntityType.CUSTOMER;
		else if (typeValue == EntityType.GENERAL.getValue())
			type = EntityType.GENERAL;
		else if (typeValue == EntityType.BRANCH.getValue())
			type = EntityType.BRANCH;
		else
			type = EntityType.OTHER;
		address = new Address(cursor.getString(6), cursor
				.getString(7), cursor.getString(8),
				cursor.getString(9));
	}

	/**
	 * The string is ignored, leaving id 0, type GENERAL and a null point.
	 */
	public MapEntity(String entityData) {
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public int getEntityId() {
		return this.entityId;
	}

	public void setPoint(Point point) {
		this.point = point;
	}

	public Point getPoint() {
		return this.point;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}

	public void setTargetArea(int targetArea) {
		this.targetArea = targetArea;
	}

	public int getTargetArea() {
		return this.targetArea;
	}

	public void setType(EntityType type) {
		this.type = type;
	}

	public EntityType getType() {
		return this.type;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return this.address;
	}

	public boolean isValid() {
		boolean valid = false;

		// Without a point the entity is invalid; otherwise the point's own non-zero check decides.
		if (point != null)
			valid = point.isValid();

		return valid;
	}

	public String toJSON() {
		// Keys are unquoted, so the text is not strict JSON; point must be non-null.
		return "{latitude:" + point.getLatitude() + ",longitude:" + point.getLongitude() + ",type:" + type.getValue()
				+ ",identifier:" + entityId + "}";
	}

	public String toString() {
		// A null point throws NullPointerException, while a null address prints as empty text.
		return (new StringBuilder()).append(entityId).append(",").append(point.toString()).append(",").append(label)
				.append(",").append(targetArea).append(",").append(type.name()).append(",")
				.append(address != null ? address.toString() : "").toString();
	}
}
