/*
 * Receives an event log request's status and its entries, each tagged with index and total size.
 */
package com.ralretix.avanti;

public interface EventLogListener {
	
	public enum EventLogRequestStatus {
		EV_Denied,
		EV_Entry,
		EV_Finished
	}
	
	void onLogStatus(int pResult);
	void onLogRecieve(int index, String data, int totalSize);
	void onLogRecieve(int index, String data, int totalSize, String info);
}
