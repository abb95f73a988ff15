/*
 * A mutable group id and name pair; the name starts as an empty string rather than null.
 */
package com.zenvavel.base.model;

public class Group {
	public int groupId;
	public String name = "";	
}
