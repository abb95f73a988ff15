package com.zenvavel.base.util;

import com.zenvavel.base.InstantMessage;
import com.zenvavel.base.model.Employee;
import com.zenvavel.base.model.Vehicle;

import java.io.Serializable;
import java.util.Comparator;
import java.util.SortedSet;

/*
 * Used for sorting vehicles based on the timestamp of their last instant message.
 */
public class VehicleWithMostRecentMessageComparator implements Comparator<Vehicle>, Serializable {
	private static final long serialVersionUID = 1L; // used for serializable
	
	@Override
	public int compare(Vehicle lhs, Vehicle rhs) {
		Employee leftEmployee = lhs.getEmployee();
		Employee rightEmployee = rhs.getEmployee();
		int output;
		if (leftEmployee != null && rightEmployee != null) {
			SortedSet<InstantMessage> leftMessages = leftEmployee.getMessages();
			SortedSet<InstantMessage> rightMessages = rightEmployee.getMessages();
			if (!leftMessages.isEmpty() && !rightMessages.isEmpty()) {
				// both employees have instant messages
				int leftLastMessageTimestamp = leftEmployee.getLastInstantMessageTimestamp();
				int rightLastMessageTimestamp = rightEmployee.getLastInstantMessageTimestamp();
				// the employee with the higher last message timestamp will be
				// placed on top
				output = leftLastMessageTimestamp > rightLastMessageTimestamp ? -1 : 
					leftLastMessageTimestamp == rightLastMessageTimestamp ? 0 : 1;
			} else if (!leftMessages.isEmpty() && rightMessages.isEmpty()) {
				// left employee has messages, right doesnt
				output = -1;
			} else if (leftMessages.isEmpty() && !rightMessages.isEmpty()) {
				// right employee has messages, left doesnt
				output = 1;
			} else {
				// can't sort employees based on instant message if
				// both employees have no instant messages
				// so sort based on name
				String leftLastName = leftEmployee.getLastName();
				String leftFirstName = leftEmployee.getFirstName();
				String rightLastName = rightEmployee.getLastName();
				String rightFirstName = rightEmployee.getFirstName();
				// sort by last name first
				// if last name is an empty string, it is always placed to
				// the bottom
				if (!leftLastName.equals("") && !rightLastName.equals("")) {
					// if both employee has a last name
					output = leftLastName.compareToIgnoreCase(rightLastName) > 0 ? 1 :
						leftLastName.compareToIgnoreCase(rightLastName) < 0 ? -1 : 
						// same last name
						// sort by first name
						// placing the employee with an empty first name to
						// the bottom again
						(!leftFirstName.equals("") && !rightFirstName.equals("")) ?
							leftFirstName.compareToIgnoreCase(rightFirstName) :
							(!leftFirstName.equals("") && rightFirstName.equals("")) ? -1 :
							(leftFirstName.equals("") && !rightFirstName.equals("")) ? 1 : 0; // same first name
				} else if (!leftLastName.equals("") && rightLastName.equals("")) {
					// right last name is empty
					output = -1;
				} else if (leftLastName.equals("") && !rightLastName.equals("")) {
					// left last name is empty
					output = 1;
				} else {
					// both have empty last names
					// sort by first name
					output = (!leftFirstName.equals("") && !rightFirstName.equals("")) ?
							leftFirstName.compareToIgnoreCase(rightFirstName) :
							(!leftFirstName.equals("") && rightFirstName.equals("")) ? -1 :
							(leftFirstName.equals("") && !rightFirstName.equals("")) ? 1 : 0;
				}
			}
		} else {
			// one employee doesn't exist
			output = leftEmployee != null && rightEmployee == null ? -1 :
				leftEmployee == null && rightEmployee != null ? 1 : 0;
		}
		return output;
	}
}
