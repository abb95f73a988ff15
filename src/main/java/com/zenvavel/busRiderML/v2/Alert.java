/*
 * Holds one alert for a unit: subject, message and an integer datestamp in GMT seconds;
 * reportAlerts is a static array shared between screens.
 */
package com.zenvavel.busRiderML.v2;

import java.util.Locale;

public class Alert {

	public int unitId;
	public String message;
	public int datestamp;
	public String subject;
	
	public static Alert[] reportAlerts;
	
	public Alert(){
		this.message = "";
		this.subject = "";
	}
	
	@Override
	public String toString(){
	
		String convertedTime = ZENVAVELTime.getLocalDateFromGMTSeconds(datestamp);
		
		return String.format(Locale.getDefault(), 
				"%s%n%s%n%s", this.subject, this.message, convertedTime);
		
	}

}	// end class
