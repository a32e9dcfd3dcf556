package com.ralretix.avanti;

/**
 * Declares keys relative to the source root and gets values through its consumer.
 */
public interface XDataSubscriber {
	String[] getKeys();
	void onSubscribed(XDataSource source) throws Exception;	//throw Exception if you don't support the source
	XDataConsumer getConsumer();
}
