package com.ralretix.avanti;

/**
 * A source rooted at one key that fans library parameter changes out to subscribers. Keys reach
 * the library only through activate() or while active.
 */
public interface XDataSource {
	interface CommitProgressListener {
		/**
		 * Called by the library for commit progress events
		 * 
		 * @param upload_time estimated time left in milliseconds
		 * @param upload_percent a value from 0 to 100 indicating how far the commit process has advanced
		 */
		void handleCommitProgress(int upload_time, int upload_percent);
	};
	
	interface DevicePresenceListener {
		void handleDevicePresence(boolean present, String device_key);
	}

	public void setCommitProgressListener(CommitProgressListener listener);
	public void setDevicePresenceListener(DevicePresenceListener listener);
	
	public XlibIfc getXLib();
	public String getRootKey();
	
	/**
	 * Root "Dev" and sub "Flow" give "Dev.Flow"; an empty root returns subKey.
	 */
	public String makeWholeKey(String subKey);
	public boolean addSubscriber(XDataSubscriber client);
	public void removeSubscriber(XDataSubscriber client);
	
	public void activate();
	public void deactivate();
}
