/*
 * Holds a group id and its name, which starts empty rather than null.
 */
package com.zenvavel.busRiderML.v2;

public class Group {

	public int groupId;
	public String name;
	
	public Group(){
		this.name = "";
	}
}
