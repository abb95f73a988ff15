package com.zenvavel.busRiderML.v2.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The purchase information for each service.
 */
public class Purchase implements Serializable {
	/**
	 * Unique identifier for serialized version
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Date-Time of the service purchase in Calendar format (represents 1 year duration)
	 */
	private Calendar purchaseOn = null;

	/**
	 * Generic constructor with no parameters
	 */
	public Purchase() {
		// Leaves purchaseOn null, so a date must be set before isExpired or
		// getFormattedExpiredDate is called.
		;
	}

	/**
	 * Constructor that takes date-time in long milli-seconds
	 * 
	 * @param milliSeconds Date-Time in long format
	 */
	public Purchase(long milliSeconds) {
		// set purchase date-time
		purchaseOn = Calendar.getInstance();
		purchaseOn.setTimeInMillis(milliSeconds);;
	}

	/**
	 * Constructor that takes date-time in Calendar format
	 * 
	 * @param purchaseOn Date-Time in Calendar format
	 */
	public Purchase(Calendar purchaseOn) {
		// set purchase date-time
		this.purchaseOn = purchaseOn;
	}

	/**
	 * Set the purchase date from the given Date argument
	 * 
	 * @param date Date from which the Purchase Date is set 
	 */
	public void setPurchaseOn(Date date) {
		// set purchase date-time
		purchaseOn = Calendar.getInstance();
		purchaseOn.setTime(date);;
	}

	/**
	 * Set the Purchase date from the given milli seconds date-time in long format
	 * 
	 * @param milliSeconds Date-Time in long milli seconds format
	 */
	public void setPurchaseOn(long milliSeconds) {
		// set purchase date-time
		purchaseOn = Calendar.getInstance();
		purchaseOn.setTimeInMillis(milliSeconds);
	}

	/**
	 * Returns the purchase date-time in Calendar format
	 * 
	 * @return Purchase date-time in Calendar format
	 */
	public Calendar getPurchaseOn() {
		// Returns the held Calendar itself, so changes made by the caller alter this purchase. The
		// Calendar constructor likewise keeps the caller's instance.
		return purchaseOn;
	}
	
	/**
	 * Returns true if the purchase has expired (past one year)
	 * 
	 * @return true if purchase has expired, false otherwise
	 */
	public boolean isExpired() {
		// Expiry is one year after the purchase. Calendar.add clamps the day, so a purchase on
		// February 29 expires on February 28 of the next year.
		Calendar expiredOn = Calendar.getInstance();
		
		// copy the purchaseOn date and sum by 1 year (to go past expired date)
		expiredOn.set(Calendar.YEAR, purchaseOn.get(Calendar.YEAR));
		expiredOn.set(Calendar.MONTH, purchaseOn.get(Calendar.MONTH));
		expiredOn.set(Calendar.DAY_OF_MONTH, purchaseOn.get(Calendar.DAY_OF_MONTH));
		expiredOn.set(Calendar.HOUR, purchaseOn.get(Calendar.HOUR));
		expiredOn.set(Calendar.MINUTE, purchaseOn.get(Calendar.MINUTE));
		expiredOn.set(Calendar.SECOND, purchaseOn.get(Calendar.SECOND));
		expiredOn.set(Calendar.MILLISECOND, purchaseOn.get(Calendar.MILLISECOND));

		// add one year
		expiredOn.add(Calendar.YEAR, 1);	

		// returns true if expired date-time is before the current date-time
		return (expiredOn.before(Calendar.getInstance()));
	}

	/**
	 * Returns the formatted Expired date (in MM/DD/YYYY) from the purchased date
	 * 
	 * @return Formatted Expired date string (MM/DD/YYYY) from the purchased date
	 */
	public String getFormattedExpiredDate() {
		// The cast relies on the default DateFormat being a SimpleDateFormat. The pattern then
		// replaces the locale style with a two-digit month and day and a four-digit year.
		SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getInstance();
		sdf.applyPattern("MM/dd/yyyy"); 

		Calendar expiredOn = Calendar.getInstance();
		
		// copy the purchaseOn date and sum by 1 year (to go past expired date)
		expiredOn.set(Calendar.YEAR, purchaseOn.get(Calendar.YEAR));
		expiredOn.set(Calendar.MONTH, purchaseOn.get(Calendar.MONTH));
		expiredOn.set(Calendar.DAY_OF_MONTH, purchaseOn.get(Calendar.DAY_OF_MONTH));
		expiredOn.set(Calendar.HOUR, purchaseOn.get(Calendar.HOUR));
		expiredOn.set(Calendar.MINUTE, purchaseOn.get(Calendar.MINUTE));
		expiredOn.set(Calendar.SECOND, purchaseOn.get(Calendar.SECOND));
		expiredOn.set(Calendar.MILLISECOND, purchaseOn.get(Calendar.MILLISECOND));

		// add one year
		expiredOn.add(Calendar.YEAR, 1);	

		// return formatted expired date-time 
		return sdf.format(expiredOn.getTime());
	}
}
