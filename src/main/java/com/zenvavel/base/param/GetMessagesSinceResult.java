package com.zenvavel.base.param;

import java.util.ArrayList;
import java.util.List;

public class GetMessagesSinceResult {
	private int mostRecentTimestamp = 0;		// The latest time checked for new messages
	private List<Integer> messageIds = new ArrayList<Integer>(); 	// A list of new message IDs fetched after mostRecentTimestamp
	
	public GetMessagesSinceResult() {}
	
	/**
	 * 
	 * @param latestTimestamp
	 * @param messageIds
	 */
	public GetMessagesSinceResult(int latestTimestamp, List<Integer> messageIds) {
		// The list is stored as given, not copied, and may be null.
		this.mostRecentTimestamp = latestTimestamp;
		this.messageIds = messageIds;
	}
	
	public void setMessageIds(List<Integer> messageIds) {
		this.messageIds = messageIds;
	}
	
	public List<Integer> getMessageIds() {
		return this.messageIds;
	}
	
	public void setMostRecentTimestamp(int latestTimestamp) {
		this.mostRecentTimestamp = latestTimestamp;
	}
	
	public int getMostRecentTimestamp() {
		return this.mostRecentTimestamp;
	}
	
	public String toString() {
		// List first, then timestamp: IDs 4 and 7 at 1500 give "[4, 7],1500".
		return messageIds + "," + mostRecentTimestamp;
	}
}
