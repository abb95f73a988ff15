/*
 * Extends Track with the peak speed, duration and speed limit of one speed violation. Each is an
 * int that stays 0 until its setter is called.
 */
package com.zenvavel.base.model;

import java.io.Serializable;

public class SpeedViolationTrack extends Track implements Serializable{
	private static final long serialVersionUID = 1L;
	private int maxViolationSpeed = 0;
	private int violationDuration = 0;
	private int speedLimit = 0;
	
	public void setMaxViolationSpeed(int violationMaxSpeed) {
		this.maxViolationSpeed = violationMaxSpeed;
	}
	
	public int getViolationMaxSpeed() {
		return maxViolationSpeed;
	}
	
	public void setViolationDuration(int violationDuration) {
		this.violationDuration = violationDuration;
	}
	
	public int getViolationDuration() {
		return violationDuration;
	}
	
	public void setSpeedLimit(int speedLimit) {
		this.speedLimit = speedLimit;
	}
	
	public int getSpeedLimit() {
		return speedLimit;
	}
	
	@Override
	public String toString() {
		// Prints only the three violation values, comma separated (for example "72,30,55"), and
		// leaves out the inherited Track fields.
		return this.maxViolationSpeed + "," + this.violationDuration + "," + this.speedLimit;
	}
}
