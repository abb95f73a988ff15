/*
 * An employee or contact record that can be filled from an eleven-field pipe-delimited string and
 * owns a comparator-ordered set of instant messages. The message set is created in every
 * constructor and is the shared state behind all the message queries: unread counts, lookups by
 * id, and picks of the newest message, either by the set's last element or by a full timestamp
 * scan. Name getters turn null into empty text and trim, while the has* checks test the raw
 * fields.
 */
package com.zenvavel.base.model;

import android.text.TextUtils;

import com.zenvavel.base.InstantMessage;
import com.zenvavel.base.util.SortedIMTimestampComparator;
import com.zenvavel.base.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Employee implements Serializable {
	private static final long serialVersionUID = 1L;

	protected int employeeId = 0;
	protected String firstName = null;
	protected String lastName = null;
	protected Address address = null;
	protected String email = null;
	protected String phone = null;
	protected boolean active = false;
	protected EntityType type = null;
	protected int unitId = 0;
	protected boolean hasDriverApp = false;
	protected boolean hasTimesheet = false;
	/**
	 * Ordered and deduplicated by SortedIMTimestampComparator: two messages the comparator ranks
	 * equal count as one, so the second add returns false.
	 */
	protected SortedSet<InstantMessage> messages = null;

	public Employee(int employeeId, String firstName, String lastName, Address address, String phone, String email,
			boolean state, EntityType type, int unitId) {
		messages = new TreeSet<InstantMessage>(new SortedIMTimestampComparator());
		this.employeeId = employeeId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.address = address;
		this.email = email;
		this.phone = phone;
		this.active = state;
		this.type = type;
		this.unitId = unitId;
	}

	public Employee(String employeeData) {
		messages = new TreeSet<InstantMessage>(new SortedIMTimestampComparator());
		if (employeeData != null && !employeeData.equals("")) {
			String[] fields = StringUtils.pipePattern.split(employeeData);
			// Reads id|first|last|three address parts|phone|email|active|type|unitId; a short
			// string stops at the first missing index with earlier fields kept, e.g. ten fields
			// leave unitId at 0, and a non-numeric numeric field throws NumberFormatException.
			try {
				setEmployeeId(Integer.parseInt(fields[0]));
				setFirstName(fields[1]);
				setLastName(fields[2]);
				setAddress(new Address(fields[3], fields[4], fields[5]));
				setPhone(fields[6]);
				setEmail(fields[7]);
				setActive(Integer.parseInt(fields[8]) == 1);
				setType(Integer.parseInt(fields[9]));
				setUnitId(Integer.parseInt(fields[10]));
			} catch (ArrayIndexOutOfBoundsException e) {
			}
		}
	}

	public Employee() {
		// Delegating keeps the message set non-null even for an empty employee; type stays null.
		this(0, null, null, null, null, null, false, null, 0);
	}

	/**
	 * Linear scan returning the first match, or null when no employee has the id; a null list or
	 * null element throws NullPointerException.
	 */
	public static Employee getEmployeeByEmployeeId(List<Employee> employees, int employeeId) {
		Employee employee = null;

		for (Employee currentEmployee : employees) {
			if (currentEmployee.getEmployeeId() == employeeId) {
				employee = currentEmployee;
				break;
			}
		}
		return employee;
	}

	public void setEmployeeId(int newEmployeeId) {
		this.employeeId = newEmployeeId;
	}

	public int getEmployeeId() {
		return this.employeeId;
	}

	public void setFirstName(String newFirstName) {
		this.firstName = newFirstName;
	}

	public String getFirstName() {
		// Null or empty becomes "", otherwise the name is trimmed, so a whitespace-only name also
		// comes back as "".
		return !TextUtils.isEmpty(firstName) ? firstName.trim() : "";
	}

	public void setLastName(String newLastName) {
		this.lastName = newLastName;
	}

	public String getLastName() {
		return !TextUtils.isEmpty(lastName) ? lastName.trim() : "";
	}

	public String getFullName() {
		// Both parts come from the normalising getters, so an employee with no name yields a
		// single space.
		return getFirstName() + " " + getLastName();
	}

	public boolean hasName() {
		// Checks the raw fields, so a whitespace-only name counts here even though getFirstName
		// returns "".
		return (firstName != null && !firstName.equals("")) || (lastName != null && !lastName.equals(""));
	}

	public String getFullName2() {
		// Uses the raw fields, last name first; a missing part prints as "null".
		return lastName + " " + firstName;
	}

	public void setAddress(Address newAddress) {
		this.address = newAddress;
	}

	public Address getAddress() {
		return this.address;
	}

	public void setEmail(String newEmail) {
		this.email = newEmail;
	}

	public void setPhone(String newPhone) {
		this.phone = newPhone;
	}

	public String getPhone() {
		return this.phone;
	}

	public boolean hasPhone() {
		return phone != null && !phone.equals("");
	}

	public String getEmail() {
		return this.email;
	}

	public boolean hasEmail() {
		return this.email != null && !email.equals("");
	}

	public boolean hasInfo() {
		return hasName() || hasPhone() || hasEmail();
	}

	public void setActive(boolean state) {
		active = state;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setType(EntityType newType) {
		this.type = newType;
	}

	/**
	 * Maps the codes 0 to 7 onto the EntityType constant with the same value; any other code,
	 * including -1, leaves the current type unchanged, e.g. 9 on a fresh employee keeps null.
	 */
	public void setType(int entityValue) {
		switch (entityValue) {
		case 3:
			this.type = EntityType.CUSTOMER;
			break;
		case 4:
			this.type = EntityType.GENERAL;
			break;
		case 5:
			this.type = EntityType.BRANCH;
			break;
		case 6:
			this.type = EntityType.COMPANY;
			break;
		case 7:
			this.type = EntityType.OTHER;
			break;
		case 0:
			this.type = EntityType.EMPLOYEE;
			break;
		case 1:
			this.type = EntityType.EMPLOYEE_DRIVER;
			break;
		case 2:
			this.type = EntityType.DRIVER;
			break;
		}
	}

	public EntityType getType() {
		return this.type;
	}

	public void setUnitId(int unitId) {
		this.unitId = unitId;
	}

	public int getUnitId() {
		return this.unitId;
	}

	public void setDriverApp(boolean hasDriverApp) {
		this.hasDriverApp = hasDriverApp;
	}

	public boolean hasDriverApp() {
		return hasDriverApp;
	}

	public void setTimesheet(boolean hasTimesheet) {
		this.hasTimesheet = hasTimesheet;
	}

	public boolean hasTimesheet() {
		return hasTimesheet;
	}

	public void setMessages(SortedSet<InstantMessage> messages) {
		this.messages = messages;
	}

	public SortedSet<InstantMessage> getMessages() {
		return this.messages;
	}

	public List<InstantMessage> getMessagesAsList() {
		// Returns a new list, so changing it does not touch the set; sorting with the set's own
		// comparator keeps the set's iteration order.
		List<InstantMessage> sortedMessages = new ArrayList<InstantMessage>();
		Iterator<InstantMessage> iter = messages.iterator();

		while (iter.hasNext())
			sortedMessages.add(iter.next());


		Collections.sort(sortedMessages, new SortedIMTimestampComparator());
		return sortedMessages;
	}

	public InstantMessage[] getMessagesAsArray() {
		// Sized to the set, so toArray fills and returns this array in iteration order.
		InstantMessage[] messageArray = new InstantMessage[messages.size()];
		return messages.toArray(messageArray);
	}

	public boolean addMessage(InstantMessage message) {
		// Returns false when a message the comparator ranks equal is already present.
		return messages.add(message);
	}

	public int getUnreadMessageCount() {
		int unreadMessageCount = 0;
		Iterator<InstantMessage> itor = messages.iterator();

		while (itor.hasNext()) {
			InstantMessage message = itor.next();
			// Counted only when the direction value is 1 and the read timestamp is 0.
			if (message.getDirection() == 1 && message.getReadTimestamp() == 0)
				unreadMessageCount++;
		}
		return unreadMessageCount;
	}

	public int getUnreadMessageCount(List<Integer> messageIds) {
		int unreadMessageCount = 0;
		// Every id is checked against every message, so duplicate ids count a message twice: ids
		// [5, 5] with unread message 5 give 2.
		for (Integer id : messageIds)
			for (InstantMessage im : messages)
				if (im.getMessageId() == id && im.getReadTimestamp() == 0 && im.getDirection() == 1)
					unreadMessageCount++;

		return unreadMessageCount;
	}

	public int getLastInstantMessageTimestamp() {
		// Timestamp of the set's last element under the comparator; 0 when there are no messages.
		return !messages.isEmpty() ? messages.last().getTimestamp() : 0;
	}

	public InstantMessage getMostRecentMessageOld() {
		InstantMessage lastMessage = null;

		// Scans by timestamp instead of relying on set order; on equal timestamps the first one
		// met is kept, and an empty set gives null.
		for (InstantMessage currentMessage : messages)
			if (lastMessage == null || lastMessage.getTimestamp() < currentMessage.getTimestamp())
				lastMessage = currentMessage;

		return lastMessage;
	}

	public InstantMessage getMostRecentMessage() {
			// The last element under the comparator, or null when the set is empty.
			return !messages.isEmpty() ? messages.last() : null;
	}


	public InstantMessage getMostRecentMessage(boolean unread) {
		InstantMessage lastMessage = null;

		// With unread true only messages whose read timestamp is 0 are considered, whatever their
		// direction; with false only those above 0; the newest by timestamp wins and null means
		// none matched.
		for (InstantMessage currentMessage : messages)
			if (unread && currentMessage.getReadTimestamp() == 0) {
				if (lastMessage == null || lastMessage.getTimestamp() < currentMessage.getTimestamp())
					lastMessage = currentMessage;
			} else if (!unread && currentMessage.getReadTimestamp() > 0)
				if (lastMessage == null || lastMessage.getTimestamp() < currentMessage.getTimestamp())
					lastMessage = currentMessage;

		return lastMessage;
	}

	public InstantMessage getMessageByMessageId(int messageId) {
		InstantMessage message = null;

		// Returns the first match in set order, or null.
		for (Iterator<InstantMessage> iterator = messages.iterator(); iterator.hasNext();) {
			message = iterator.next();
			if (message.getMessageId() == messageId)
				return message;
		}
		return null;
	}

	public SortedSet<InstantMessage> getMessages(List<Integer> messageIds) {
		// Collects into a set with the same comparator, so repeated ids yield each message once.
		SortedSet<InstantMessage> matchedMessages = new TreeSet<InstantMessage>(new SortedIMTimestampComparator());

		for (Integer id : messageIds)
			for (InstantMessage im : messages)
				if (im.getMessageId() == id)
					matchedMessages.add(im);

		return matchedMessages;
	}

	public boolean hasMessage() {
		return !messages.isEmpty();
	}

	public boolean hasUnreadMessage() {
		// Same unread test as getUnreadMessageCount, stopping at the first hit.
		for (Iterator<InstantMessage> iterator = messages.iterator(); iterator.hasNext();) {
			InstantMessage m = iterator.next();
			if (m.getDirection() == 1 && m.getReadTimestamp() == 0)
				return true;
		}
		return false;
	}

	public int getUnreadMessageCountOld() {
		int count = 0;
		Iterator<InstantMessage> itr = messages.iterator();

		while (itr.hasNext()) {
			InstantMessage m = itr.next();
			if (m.getDirection() == 1 && m.getReadTimestamp() == 0)
				count++;
		}
		return count;
	}

	/**
	 * A missing address, as from the no-arg constructor, prints as "null".
	 */
	public String toString() {
		// Email is printed before phone, the reverse of the order the string constructor reads
		// them.
		return employeeId + "," + firstName + "," + lastName + "," + address + "," + email + "," + phone
				+ "," + active + "," + type + "," + unitId + "," + hasTimesheet + "," + messages.size();
	}
}
