package com.ralretix.avanti;

/**
 * Interface definition for a callbacks to be invoked when a Avanti's connections status changes.
 */
public interface ConnectionCallback {
	/**
	 * Called when connection state changes.
	 *  @param state is the new connection state
	 */
	void onConnectionCallback(int state);
	
}
