/*
 * Records when a purchase was made as a Calendar and derives an expiry one year later. isExpired
 * compares that expiry with the current time, and getFormattedExpiredDate renders it as
 * MM/dd/yyyy. Both need purchaseOn to be set through a non-default constructor or a setter. After
 * the no-argument constructor it is null, and both methods throw NullPointerException.
 */
package com.zenvavel.base.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Purchase implements Serializable {
	private static final long serialVersionUID = 1L;
	private Calendar purchaseOn = null;
	
	public Purchase() {
		
	}

	public Purchase(long milliSeconds) {
		purchaseOn = Calendar.getInstance();
		purchaseOn.setTimeInMillis(milliSeconds);
	}
	
	/**
	 * Keeps the caller's Calendar object itself, so later changes the caller makes to it show up
	 * here.
	 */
	public Purchase(Calendar purchaseOn) {
		this.purchaseOn = purchaseOn;
	}
	
	public void setPurchaseOn(Date date) {
		purchaseOn = Calendar.getInstance();
		purchaseOn.setTime(date);
	}
	
	public void setPurchaseOn(long milliSeconds) {
		purchaseOn = Calendar.getInstance();
		purchaseOn.setTimeInMillis(milliSeconds);
	}
	
	public Calendar getPurchaseOn() {
		return purchaseOn;
	}
	
	public boolean isExpired() {
		// A separate Calendar is filled from purchaseOn so that adding the year below leaves
		// purchaseOn unchanged.
		Calendar expiredOn = Calendar.getInstance();
		expiredOn.set(Calendar.YEAR, purchaseOn.get(Calendar.YEAR));
		expiredOn.set(Calendar.MONTH, purchaseOn.get(Calendar.MONTH));
		expiredOn.set(Calendar.DATE, purchaseOn.get(Calendar.DATE));
		expiredOn.set(Calendar.HOUR, purchaseOn.get(Calendar.HOUR));
		expiredOn.set(Calendar.MINUTE, purchaseOn.get(Calendar.MINUTE));
		expiredOn.set(Calendar.SECOND, purchaseOn.get(Calendar.SECOND));
		expiredOn.set(Calendar.MILLISECOND, purchaseOn.get(Calendar.MILLISECOND));
		expiredOn.add(Calendar.YEAR, 1);
		
		// True once the moment one year after the purchase lies in the past, compared against a
		// fresh Calendar for now.
		return expiredOn.before(Calendar.getInstance());
	}

	public String getFormattedExpiredDate() {
		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
		sdf.applyPattern("MM/dd/yyyy");
		
		// Built the same way as in isExpired, so the shown date and the expiry check agree.
		Calendar expiredOn = Calendar.getInstance();
		expiredOn.set(Calendar.YEAR, purchaseOn.get(Calendar.YEAR));
		expiredOn.set(Calendar.MONTH, purchaseOn.get(Calendar.MONTH));
		expiredOn.set(Calendar.DATE, purchaseOn.get(Calendar.DATE));
		expiredOn.set(Calendar.HOUR, purchaseOn.get(Calendar.HOUR));
		expiredOn.set(Calendar.MINUTE, purchaseOn.get(Calendar.MINUTE));
		expiredOn.set(Calendar.SECOND, purchaseOn.get(Calendar.SECOND));
		expiredOn.set(Calendar.MILLISECOND, purchaseOn.get(Calendar.MILLISECOND));
		expiredOn.add(Calendar.YEAR, 1);
		
		return sdf.format(expiredOn.getTime());
	}
	
	
}
