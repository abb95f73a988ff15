/*
 * Entity kinds, each paired with a distinct integer code from -1 to 7.
 */
package com.zenvavel.base.model;

public enum EntityType {
	UNSEARCHED(-1), EMPLOYEE(0), EMPLOYEE_DRIVER(1), DRIVER(2), CUSTOMER(3), GENERAL(4), BRANCH(5), COMPANY(6), OTHER(
			7);
	private int value = 0;

	private EntityType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public EntityType getType() {
		// Codes are distinct, so the match is always this constant and null is never returned.
		for (EntityType type : EntityType.values())
			if (type.value == value)
				return type;

		return null;
	}
}
