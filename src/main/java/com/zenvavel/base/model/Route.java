package com.zenvavel.base.model;

import android.util.Log;

import com.zenvavel.base.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a route object.
 */
public class Route implements Serializable {
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Tag for Trace logging
	 */
	private final static String TAG = "Route";

	/**
	 * Route Identification number
	 */
	private int id = 0;
	
	/**
	 *  Route name
	 */
	private String name = null;
	
	/**
	 * color of the route in HTML referenced hexadecimal format (in string)
	 */
	private String color = null;

	/**
	 * a series of coordinates [lat, lon pair] that represents the route's
	 * polyline
	 */
	private List<Point> points = null;
	
	/**
	 * routeMod class which contains all the last modified 
	 * details (route,stop,schedule definitions last modified)
	 */
	private RouteMod routeMod = null;

	/**
	 * Last modified date of the route
	 */
	private int lastModified = 0;

	/** 
	 * Construct route with ID, name, color and coordinates information.
	 * 
	 * @param id	Route id
	 * @param name	Route name
	 * @param color	Route color
	 * @param points Route points represented as a list of pairs of lat-lon coordinates
	 */
	public Route (int id, String name, String color, List<Point> points) {
		// Keeps the caller's list rather than a copy, so later changes to that list show here.
		// setPoints(List) does the same.
		this.id = id;
		this.name = name;		
		this.color = color;
		this.points = points;
	}
	
	/** 
	 * Construct route with ID, name, color and coordinates information.
	 * 
	 * @param rowData Route information in pipe (|) delimited string format
	 */
	public Route(String rowData) {
		// A null row leaves id at 0 and name, color and points null.
		if (rowData != null) {
			final String []fields = StringUtils.pipePattern.split(rowData); 
			
			// Fields before a missing one stay set; "5|Blue" sets id and name and leaves color and
			// points null. A non-numeric id throws NumberFormatException, which is not caught.
			try {
				this.id = Integer.parseInt(fields[0]);
				this.name = fields[1];
				this.color = fields[2];
				points = parsePoints(fields[3]);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				;
			}
		}
	}

	/** 
	 * Construct route with ID, name, color and coordinates information.
	 * 
	 * @param rteId	Route id
	 * @param rteName	Route name
	 * @param rteColor	Route color
	 * @param pointslatlon Route points as a string of lat-lon coordinates
	 */
	public Route (String rteId, String rteName, String rteColor, String pointslatlon) {
		// Null arguments leave their defaults. A null points string leaves points null, not an
		// empty list.
		if (rteId != null)
			this.id = Integer.parseInt(rteId);
		
		this.name = rteName;		
		this.color = rteColor;
		if (pointslatlon != null)
			this.points = parsePoints(pointslatlon);
	}

	/** 
	 * Generic constructor of the route
	 */
	public Route() {
		// Delegates with all nulls, so id is 0 and every reference field is null.
		this(null, null, null, null);
	}

	/**
	 * Accessor to the Route ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * Mutator to the Route ID
	 */
	public void setId(String rteId) {
		// Throws NumberFormatException on null or non-numeric text.
		this.id = Integer.parseInt(rteId);
	}
	
	/**
	 * Mutator to the Route ID
	 */
	public void setId(int rteId) {
		this.id = rteId;
	}

	/**
	 * Accessor to the Route name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Mutator to the Route name
	 */
	public void setName(String rteName) {
		this.name = rteName;
	}

	/**
	 * Accessor to the Route color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * Mutator to the Route color
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Mutator to a List of Route's points
	 */
	public void setPoints(List<Point> points) {
		this.points = points;
	}

	/**
	 * Mutator to a String of Route's points
	 */
	public void setPoints(String pointsInString) {
		this.points = parsePoints(pointsInString);
	}
	
	/**
	 * Parses a String of Route's coordinates and turns it into a List format
	 * 
	 * @param pointsInString String of Route's points are represented using 
	 * coordinates in the following format: 'lat1 lon1,lat2 lon2,...,latn lonn'
	 * 
	 * @return List of Route's points represented as a list of pairs of 
	 * lat-lon coordinates
	 */
	public static List<Point> parsePoints(final String pointsInString) {
		// Returns null for null input. An empty string splits into one empty pair, so it gives an
		// empty list plus one warning.
		List<Point> points = null;
		
		if (pointsInString != null) {
			// split the string with ',' tokens
			final String []latlonPairs = StringUtils.commaPattern.split(pointsInString);
			if (latlonPairs.length > 0) {
				points = new ArrayList<Point>(latlonPairs.length);

				try {
					// loop through each coordinates in lat space lon then add them to our list
					for (final String pair : latlonPairs) {
						// A pair with one token is skipped with a warning; tokens after the second
						// are ignored. For example, "1 2,3" yields a single point.
						final String []latlonPair = StringUtils.spacePattern.split(pair);

						try {
							// store Point as latitude-longitude coordinates
							points.add(new Point(latlonPair[0], latlonPair[1]));
						} catch (ArrayIndexOutOfBoundsException aioobe) {
							// if there is insufficient latlon for the pair then ignore the coordinate but log out the coordinates
							Log.w(TAG, "invalid coordinate found: " + pair);
						}
					}
				} catch (ArrayIndexOutOfBoundsException aioobe) {
					// this should not happen
					Log.i(TAG, aioobe.getMessage());
				}
			}
		}

		return points;
	}
	
	/**
	 * Accessor to the Route points 
	 * 
	 * @return String of route's points, each point separated by a comma
	 */
	public String getPointsInString() {
		StringBuilder sbuf = new StringBuilder();

		// Points are joined with commas and no trailing comma; a null or empty list gives "".
		if ((points != null) && (!points.isEmpty())) {
			for (int ptr=0; ptr<points.size(); ptr++) {
				if (ptr > 0) sbuf.append(',');
				sbuf.append(points.get(ptr).toString());
			}
		}

		return sbuf.toString();
	}
	
	/**
	 * Accessor to the Route points in the form that setPoints(String) parses
	 * 
	 * @return String of route's points as 'lat1 lon1,lat2 lon2,...'
	 */
	public String getPointsInString2() {
		StringBuilder sbuf = new StringBuilder();

		if (points != null) {
			for (int ptr=0; ptr<points.size(); ptr++) {
				if (ptr > 0) sbuf.append(',');
				sbuf.append(points.get(ptr).toJSON2());
			}
		}

		return sbuf.toString();
	}

	/**
	 * Converts the route to the JavaScript object that the map page's addRouteWithStops reads:
	 * {id:1,name:'Red',color:'#FF0000',points:'lat1 lon1,lat2 lon2,...'}
	 * 
	 * @return the formatted JavaScript object literal
	 */
	public String toJSON2() {
		return "{id:" + id + ",name:'" + String.valueOf(name).replace("'", "&lsquo;")
				+ "',color:'" + color + "',points:'" + getPointsInString2() + "'}";
	}

	/**
	 * Converts route points to a JSON (JavaScript Object Notation) format
	 * <p>each point's JSON separated by a comma, wrapped in single quotes
	 * 
	 * @return the formatted JSON string of route points
	 */
	public String toJSON() {
		StringBuilder sbuf = new StringBuilder();

		if ((points != null) && (!points.isEmpty())) {
			// The quotes are added only when there are points; a null or empty list gives ""
			// without quotes.
			sbuf.append("'");
			for (int ptr=0; ptr<points.size(); ptr++) {
				sbuf.append((points.get(ptr)).toJSON());
				if (ptr < (points.size() - 1))
					sbuf.append(',');
			}
			sbuf.append("'");
		}
		
		return sbuf.toString();		
	}

	/**
	 * Accessor to the Route points.
	 * 
	 * @return List of Route's points represented as a list of pairs of 
	 * lat-lon coordinates
	 */
	public List<Point> getPoints() {
		return this.points;
	}
	
	/**
	 * Set the routeMod information
	 * 
	 * @param routeMod	RouteMod contains status of the route, stop and schedule
	 */
	public void setRouteMod (RouteMod routeMod) {
		this.routeMod = routeMod;
	}

	/**
	 * Return the routeMod information
	 * 
	 * @return routeMod information in RouteMod class
	 */
	public RouteMod getRouteMod () {
		return this.routeMod;
	}
	
	/**
	 * Sets the Last Modified information of the route.
	 */
	public void setLastModified(int lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Accessor to the Date-time that the route was last modified
	 * 
	 * @return date-time since 01/01/2000 in seconds date-time format
	 */
	public int getLastModified() {
		return this.lastModified;
	}

	public String toString() {
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append(this.id).append(' ');
		sbuf.append(this.name).append(' ');
		sbuf.append(this.color).append(' ');

		// Each point is followed by a space. routeMod is then appended in its comma-separated
		// form.
		if (this.points != null)
			if (!this.points.isEmpty()) {
				for (Point point : points)
					sbuf.append(point.toString()).append(' ');
			}
		
		if (this.routeMod != null)
			sbuf.append(this.routeMod);
		
		return sbuf.toString();
	}
}
