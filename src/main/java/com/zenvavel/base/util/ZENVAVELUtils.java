/*
 * Static helpers used across the app: two locale-default number formats, checks for an enabled
 * location provider and an active network, a short toast naming a Google Play services
 * ConnectionResult code, and great-circle distance between two latitude/longitude points in feet
 * with conversions to miles and kilometres. The two shared formats are the only state; static
 * initializers configure them once, and any caller can still change them.
 */
package com.zenvavel.base.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ZENVAVELUtils {
	
	// one fraction digit
	public static DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
	static {
    	decimalFormat.setMaximumFractionDigits(1);
    }	// end static
    
    // two fraction digits
    public static DecimalFormat decimalFormat2 = (DecimalFormat) NumberFormat.getInstance();
	static {
    	decimalFormat2.setMaximumFractionDigits(2);
    }	// end static


    public static boolean isLocationServiceEnabled(Context context){
    	LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	// True when either the GPS or the network provider is enabled; it does not tell whether a
    	// position fix exists.
    	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * uses ConnectivityManager to check network connectivity
     * @return true if there is an active network
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        if (networkInfo == null) {
            return false;
        } else {
            return true;
        }
    }


	/**
	 * Maps the result's error code to a short toast that names it, without showing it; the caller
	 * must call show().
	 */
	public static Toast makeToastOnLocationConnectionEvent(Context context, ConnectionResult connectionResult){

	   // Stays null for any code not matched in the chain below, so callers must check before
	   // showing it.
	   Toast toast = null;
	   if (connectionResult.getErrorCode() == ConnectionResult.DEVELOPER_ERROR){
	      toast = Toast.makeText(context, "developer error", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.INTERNAL_ERROR){
		 toast = Toast.makeText(context, "internal error", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.INVALID_ACCOUNT){
		 toast = Toast.makeText(context, "invalid account", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.LICENSE_CHECK_FAILED){
		 toast = Toast.makeText(context, "license check failed", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.NETWORK_ERROR){
		 toast = Toast.makeText(context, "network error", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED){
		 toast = Toast.makeText(context, "resolution required", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_DISABLED){
		 toast = Toast.makeText(context, "service disabled", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_INVALID){
		 toast = Toast.makeText(context, "service invalid", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_MISSING){
		 toast = Toast.makeText(context, "service missing", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
		 toast = Toast.makeText(context, "service version update required", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED){
		 toast = Toast.makeText(context, "sign in required", Toast.LENGTH_SHORT);
	   }
	   else if (connectionResult.getErrorCode() == ConnectionResult.SUCCESS){
	     toast = Toast.makeText(context, "success", Toast.LENGTH_SHORT);
	   }
	   
	   	return toast;
	}	// end makeToastOnLocationConnectionEvent
	
	
	
    /**
     * Returns the distance between two gps points in feet.
     * @return the distance in feet between the points.
     */
    public static double getFeet(double latDecimalDegrees1, double lngDecimalDegrees1, 
    		double latDecimalDegrees2, double lngDecimalDegrees2) {
        // calculate distance in miles first
        double distance;
        double theta;
        // if we are both at the same coordinates, return zero.
        if (latDecimalDegrees1 == latDecimalDegrees2 && lngDecimalDegrees1 == lngDecimalDegrees2){
            distance = 0;
        } else {
            theta = lngDecimalDegrees1 - lngDecimalDegrees2;
            // Spherical law of cosines: this is the cosine of the central angle between the two
            // points.
            distance = Math.sin(deg2rad(latDecimalDegrees1)) * Math.sin(deg2rad(latDecimalDegrees2)) + Math.cos(deg2rad(latDecimalDegrees1)) * Math.cos(deg2rad(latDecimalDegrees2)) * Math.cos(deg2rad(theta));
            distance = Math.acos(distance);
            distance = rad2deg(distance);
            // Degrees of arc to miles: points one degree of latitude apart give 1 * 60 * 1.1515 =
            // 69.09 miles, which become 364,795.2 feet.
            distance = distance * 60 * 1.1515;
            distance = distance * 5280;    // convert to feet
        }
        return (distance);
    }



    /**
     * convert feet to miles
     * @return the equivalent distance in miles
     */
    public static double getMiles(double distanceInFeet) {
        // Multiplies by roughly 1/5280, so 5280 feet give 1.00000032 miles.
        return 0.000189394 * distanceInFeet;     // convert to miles
    }



    /**
     * convert feet to kilometers
     * @return the equivalent distance in km
     */
    public static double getKilometers(double distanceInFeet) {
        // 3280.8 feet make one kilometre, so 5280 feet give about 1.609 km.
        return (distanceInFeet / 3280.8);
    }



    /*::  This function converts decimal degrees to radians             :*/
    /*::  This function converts radians to decimal degrees             :*/
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }



    /**
     * Uses the same spherical law of cosines but scales the central angle in radians by
     * 2.0888114375028327E7, so one degree of latitude gives about 364,566 feet here, against about
     * 364,795 from getFeet.
     */
    public static double getFeet2(double lat1, double lon1, double lat2, double lon2) {
        double distance = 0;
        
        // A point at exactly (0,0) on either side is taken as unset and gives 0, before the
        // same-point test is reached.
        if ((lat1 == 0.0 && lon1 == 0.0) || (lat2 == 0.0 && lon2 == 0.0))
        	distance = 0;
        else

        if (lat1 == lat2 && lon1 == lon2)
        	distance = 0;
        else
        	distance = 2.0888114375028327E7 * Math.acos(Math.sin(Math.PI / 180 * lat2) * Math.sin(Math.PI / 180 * lat1) + 
        			 Math.cos(Math.PI / 180 * lat2) * Math.cos(Math.PI / 180 * lat1) * Math.cos((Math.PI / 180 * lon1) - (Math.PI / 180 * lon2)));
        
        return distance;
    }
    

}
