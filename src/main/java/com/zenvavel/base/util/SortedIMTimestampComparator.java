package com.zenvavel.base.util;

import com.zenvavel.base.InstantMessage;

import java.io.Serializable;
import java.util.Comparator;

/*
 * Used for sorting instant messages based on their timestamp.
 */
public class SortedIMTimestampComparator implements Comparator<InstantMessage>, Serializable {
	private static final long serialVersionUID = 1L; // used for serializable

	@Override
	public int compare(InstantMessage lhs, InstantMessage rhs) {
		// oldest message first
		return lhs.getTimestamp() < rhs.getTimestamp() ? -1 :
			lhs.getTimestamp() == rhs.getTimestamp() ? 0 : 1;
	}
	
}
