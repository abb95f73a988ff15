/*
 * Orders employees so that anyone with messages comes before anyone without. Among employees with
 * messages, the newer last-message timestamp comes first, so 200 sorts before 100. When neither
 * has messages, non-empty last names sort before empty ones and otherwise ascend ignoring case;
 * first names then break ties the same way.
 */
package com.zenvavel.base.util;

import com.zenvavel.base.InstantMessage;
import com.zenvavel.base.model.Employee;

import java.io.Serializable;
import java.util.Comparator;
import java.util.SortedSet;

public class DriverWithMostRecentMessageComparator implements Comparator<Employee>, Serializable {
 
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Employee e1, Employee e2) {
	  // With opposite at -1, a later last name returns 1, so comparing "Smith" with "Adams" puts
	  // Adams first.
	  int opposite = -1;
    SortedSet<InstantMessage> messages1 = e1.getMessages();
    SortedSet<InstantMessage> messages2 = e2.getMessages();
    // When both have messages and the timestamps are equal, the method returns 0 without looking
    // at the names.
    if(!messages1.isEmpty() && !messages2.isEmpty()) {
    	int lastInstantMessageTimestamp1 = e1.getLastInstantMessageTimestamp();
    	int lastInstantMessageTimestamp2 = e2.getLastInstantMessageTimestamp();
    	if(lastInstantMessageTimestamp1 > lastInstantMessageTimestamp2) {
    		return -1;
    	} else if(lastInstantMessageTimestamp1 < lastInstantMessageTimestamp2) {
    		return 1;
    	} else {
    		return 0;
    	}
    } else if(!messages1.isEmpty() && messages2.isEmpty()) {
    	return -1;
    } else if(messages1.isEmpty() && !messages2.isEmpty()) {
    	return 1;
    }
    
    String lastName1 = e1.getLastName();
    String lastName2 = e2.getLastName();
    if(!lastName1.equals("") && !lastName2.equals("")) {
      if (lastName1.compareToIgnoreCase(lastName2) > 0) { return -opposite; }
      if (lastName1.compareToIgnoreCase(lastName2) < 0) { return opposite; }
    } else if(!lastName1.equals("") && lastName2.equals("")) {
    	return -1;
    } else if(lastName1.equals("") && !lastName2.equals("")) {
    	return 1;
    }
    
    String firstName1 = e1.getFirstName();
    String firstName2 = e2.getFirstName();
    if(!firstName1.equals("") && !firstName2.equals("")) {
      return firstName1.compareToIgnoreCase(firstName2);
    } else if(!firstName1.equals("") && firstName2.equals("")) {
    	return -1;
    } else if(firstName1.equals("") && !firstName2.equals("")) {
    	return 1;
    } else {
    	return 0;
    }
  }
}
